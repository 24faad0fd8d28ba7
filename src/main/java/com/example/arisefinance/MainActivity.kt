/*
 * Hosts the web front end in one WebView and gives its scripts a native bridge named AriseNative.
 * onCreate builds and loads the WebView before setContent, so the composed UI can take it from the
 * webView field. Each bridge call shows a new system biometric prompt on the UI thread with its
 * own callback object. signBiometricChallengeWithResult signs a JSON template with a device key
 * held in the Android Keystore. HTTPS GET requests from the page are fetched natively over TLS
 * checked by PinningTrustManager, and failures are logged through recordNativeDiag.
 */
package com.example.arisefinance

import android.hardware.biometrics.BiometricPrompt
import android.net.http.X509TrustManagerExtensions
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.json.JSONObject
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class MainActivity : ComponentActivity() {
    lateinit var webView: WebView

    /**
     * Uses the platform's default trust store (init with a null KeyStore) and is built once, on
     * the first intercepted request, then shared by all of them; the cast throws if the first
     * trust manager is not an X509 one.
     */
    private val systemTrustManager by lazy {
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers[0] as X509TrustManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = PinnedWebViewClient()
        // Methods marked @JavascriptInterface become callable from page scripts as
        // AriseNative.<method> and run on a WebView background thread, not the UI thread.
        webView.addJavascriptInterface(AriseNativeBridge(this, webView), "AriseNative")
        webView.loadUrl(WEB_FRONT_END_URL)
        // webView is assigned above before composition starts; MainScreen reads the lateinit field
        // and would throw if it were not yet set.
        setContent { MainNavigation() }
    }

    /**
     * Returns the template string, its Base64 ECDSA signature and the Base64 DER certificate of
     * the device key, in that order. A verifier needs the exact template string because the
     * signature covers its bytes. For example, a null result and CTX give
     * {"context":"CTX","authenticationType":0,"timestamp":...}.
     */
    fun signBiometricChallengeWithResult(
        result: BiometricPrompt.AuthenticationResult?,
        contextName: String
    ): Triple<String, String, String> {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        // The key is created only on first use, so later calls sign with the same key and return
        // the same certificate.
        if (!keyStore.containsAlias(DEVICE_KEY_ALIAS)) {
            val spec = KeyGenParameterSpec.Builder(DEVICE_KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEY_STORE)
                .apply { initialize(spec) }
                .generateKeyPair()
        }
        val template = JSONObject()
            .put("context", contextName)
            .put("authenticationType", if (Build.VERSION.SDK_INT >= 30) result?.authenticationType ?: 0 else 0)
            .put("timestamp", System.currentTimeMillis())
            .toString()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keyStore.getKey(DEVICE_KEY_ALIAS, null) as PrivateKey)
            update(template.toByteArray())
            sign()
        }
        val certificate = keyStore.getCertificate(DEVICE_KEY_ALIAS).encoded
        return Triple(template, Base64.encodeToString(signature, Base64.NO_WRAP), Base64.encodeToString(certificate, Base64.NO_WRAP))
    }

    // A fresh prompt each time; the framework tells the callback nothing when "Cancelar" is pressed.
    private fun showFingerprintPrompt(callback: BiometricPrompt.AuthenticationCallback) = runOnUiThread {
        // runOnUiThread is needed because the bridge methods that call this arrive on a WebView
        // background thread.
        BiometricPrompt.Builder(this)
            .setTitle(getString(R.string.app_name))
            .setNegativeButton("Cancelar", mainExecutor) { _, _ ->
                callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, null)
            }
            .build()
            .authenticate(CancellationSignal(), mainExecutor, callback)
    }

    class AriseNativeBridge(val activity: MainActivity, val webView: WebView) {
        @JavascriptInterface
        fun authenticateFingerprint(contextName: String) =
            activity.showFingerprintPrompt(HardwareFingerprintCallback(activity, contextName))

        /**
         * mode is passed both raw and as a quoted JSON string, e.g. ENROLL and "ENROLL", with any
         * inner quote or backslash escaped.
         */
        @JavascriptInterface
        fun captureFingerprintStep(stepNumber: Int, mode: String) =
            activity.showFingerprintPrompt(FingerprintStepCallback(this, stepNumber, mode, JSONObject.quote(mode)))
    }

    private inner class PinnedWebViewClient : WebViewClient() {
        /**
         * WebView calls this off the UI thread for every request; returning null lets WebView load
         * the resource itself, as it does here for any non-HTTPS or non-GET request.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url
            if (url.scheme != "https" || request.method != "GET") return null
            return try {
                val trustManager = PinningTrustManager(
                    systemTrustManager, url.host.orEmpty(), X509TrustManagerExtensions(systemTrustManager)
                )
                val connection = URL(url.toString()).openConnection() as HttpsURLConnection
                connection.sslSocketFactory =
                    SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }.socketFactory
                // Reading responseCode opens the connection and runs the TLS handshake, so a
                // rejected chain throws here and goes to the catch.
                val status = connection.responseCode
                val type = connection.contentType.orEmpty()
                // A Content-Type of text/html; charset=utf-8 gives MIME text/html and encoding
                // utf-8; with no charset= the encoding is null. WebResourceResponse rejects an
                // empty reason phrase, hence the OK fallback. For status 400 and up inputStream
                // throws, so errorStream is used.
                WebResourceResponse(
                    type.substringBefore(';').trim(), type.substringAfter("charset=", "").ifEmpty { null },
                    status, connection.responseMessage.orEmpty().ifEmpty { "OK" }, null,
                    if (status < 400) connection.inputStream else connection.errorStream
                )
            } catch (e: Exception) {
                // Any failure, a trust rejection included, becomes an empty 403 instead of null,
                // so WebView does not fetch the URL on its own.
                recordNativeDiag(e, "pinned_fetch")
                WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", null, "".byteInputStream())
            }
        }
    }

    companion object {
        const val WEB_FRONT_END_URL = "https://service.example/"
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val DEVICE_KEY_ALIAS = "arise_device_key"

        val STABLE_ROOT_CA_SPKI_PINS = setOf(
            "C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=", // ISRG Root X1
            "diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=", // ISRG Root X2
            "i7WTqTvh0OioIruIfFR4kMPnBqrS2rdiVPl/s2uC/CY=", // DigiCert Global Root G2
            "hxqRlPTu1bMS/0DITB1SSu0vd4u/8l8TjPgfaAp63Gc=" // GTS Root R1
        )

        fun recordNativeDiag(e: Throwable, tag: String) {
            Log.e(tag, e.toString(), e)
        }
    }
}
