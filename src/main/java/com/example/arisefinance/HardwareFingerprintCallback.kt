/*
 * Forwards a single BiometricPrompt outcome to the page in the activity's WebView. On success it
 * signs a challenge labelled with contextName. It then posts a call to onAndroidBiometricResult
 * with true, a message naming the device model, and the template. On error it calls the same
 * function with false, the platform message or a fixed fallback, and an empty template.
 */
package com.example.arisefinance

import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import org.json.JSONObject

class HardwareFingerprintCallback(
    private val activity: MainActivity,
    private val contextName: String
) : BiometricPrompt.AuthenticationCallback() {
    /**
     * Only the signed template from the signing result reaches the page.
     */
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
        super.onAuthenticationSucceeded(result)
        
        // Sign the challenge for this context
        val signed = activity.signBiometricChallengeWithResult(result, contextName)
        val deviceName = Build.MODEL ?: "Android"
        
        // Quoting turns the message and template into JS string literals.
        val msg = JSONObject.quote("Identidad confirmada con huella dactilar en $deviceName")
        val escapedTemplate = JSONObject.quote(signed.first)
        
        // Posting runs the evaluation on the WebView's UI thread, which WebView calls require.
        activity.webView.post {
            activity.webView.evaluateJavascript(
                "if(window.onAndroidBiometricResult) { window.onAndroidBiometricResult(true, $msg, $escapedTemplate); }",
                null
            )
        }
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
        super.onAuthenticationError(errorCode, errString)
        val msg = JSONObject.quote(errString?.toString() ?: "No se pudo verificar la huella en el sensor.")
        activity.webView.post {
            activity.webView.evaluateJavascript(
                "if(window.onAndroidBiometricResult) { window.onAndroidBiometricResult(false, $msg, ''); }",
                null
            )
        }
    }

    /**
     * A rejected read sends nothing to the page; only success and errors reach it.
     */
    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
    }
}
