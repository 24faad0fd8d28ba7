/*
 * Relays each touch of a five-step fingerprint sequence from BiometricPrompt to JavaScript in the
 * bridge's WebView. On success it has the activity sign a challenge for the step and mode. It
 * quotes the returned template, signature and certificate, then posts a script that reports the
 * touch and, when due, the overall result. Errors and rejected reads report failure for the same
 * step.
 */
package com.example.arisefinance

import android.hardware.biometrics.BiometricPrompt
import org.json.JSONObject

/**
 * safeMode is spliced into the script unquoted and compared with 'VERIFY' there, so it must
 * already be a JavaScript string literal; mode only feeds the challenge label, e.g. step 2 with
 * mode ENROLL signs FP_5TOUCH_STEP_2_ENROLL.
 */
class FingerprintStepCallback(
    private val bridge: MainActivity.AriseNativeBridge,
    private val stepNumber: Int,
    private val mode: String,
    private val safeMode: String
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
        super.onAuthenticationSucceeded(result)
        
        // Sign biometric payload for this touch
        val (template, sigB64, certB64) = bridge.activity.signBiometricChallengeWithResult(result, "FP_5TOUCH_STEP_${stepNumber}_$mode")
        
        // JSONObject.quote wraps each value in double quotes and escapes it, so it can be spliced
        // into the script as a string literal.
        val escP = JSONObject.quote(template)
        val escS = JSONObject.quote(sigB64)
        val escC = JSONObject.quote(certB64)
        val msg = JSONObject.quote("Huella verificada ($stepNumber/5)")
        
        // Posting runs the evaluation on the WebView's UI thread, which WebView calls require; any
        // throw is logged through recordNativeDiag under a tag for each callback instead of
        // propagating.
        bridge.webView.post {
            try {
                // Report this touch, then the final result on VERIFY or after the fifth touch
                val script = "if(window.onNativeFingerprintSensorResult) window.onNativeFingerprintSensorResult(true, 'Lectura de huella dactilar completada', " +
                    "$escS, $escC, $stepNumber, $safeMode, 2);" +
                    "if(($safeMode === 'VERIFY' || $stepNumber >= 5) && window.onAndroidBiometricResult) window.onAndroidBiometricResult(true, $msg, $escP);"
                // Example: at step 3 outside VERIFY only the first call runs, while step 5 also
                // sends the template.
                bridge.webView.evaluateJavascript(script, null)
            } catch (e: Throwable) { MainActivity.recordNativeDiag(e, "fp_step_ok_eval") }
        }
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
        super.onAuthenticationError(errorCode, errString)
        val errMsg = JSONObject.quote(errString?.toString() ?: "Error en lector de huella")
        bridge.webView.post {
            try {
                // Empty signature and certificate strings keep the argument positions of the
                // success call.
                val script = "if(window.onNativeFingerprintSensorResult) window.onNativeFingerprintSensorResult(false, $errMsg, '', '', $stepNumber, $safeMode, 0);"
                bridge.webView.evaluateJavascript(script, null)
            } catch (e: Throwable) { MainActivity.recordNativeDiag(e, "fp_step_err_eval") }
        }
    }

    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
        bridge.webView.post {
            try {
                val script = "if(window.onNativeFingerprintSensorResult) window.onNativeFingerprintSensorResult(false, 'Cresta dactilar parcial: apoya firme el dedo sobre el sensor', '', '', $stepNumber, $safeMode, 0);"
                bridge.webView.evaluateJavascript(script, null)
            } catch (e: Throwable) { MainActivity.recordNativeDiag(e, "fp_step_fail_eval") }
        }
    }
}
