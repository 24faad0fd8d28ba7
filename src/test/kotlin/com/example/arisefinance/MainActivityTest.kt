/*
 * Exercises MainActivity under Robolectric: the launched screen, both bridge entry points driven
 * through the biometric prompt shadow, the device-key signature, the intercepting WebViewClient
 * against a local HTTPS server, and PinningTrustManager on real system roots. Results sent to the
 * page are read back from the last JavaScript the WebView evaluated.
 */
package com.example.arisefinance

import android.net.Uri
import android.net.http.X509TrustManagerExtensions
import android.os.Looper
import android.util.Base64
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt.*
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.security.*
import java.security.cert.CertificateFactory
import javax.net.ssl.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // JUnit makes a new instance per test, so each test gets a fresh activity, while the stub
    // keystore and its device key persist across tests.
    private val activity = launchApp()
    private val bridge = shadowOf(activity.webView).getJavascriptInterface("AriseNative") as MainActivity.AriseNativeBridge

    // Idles the main looper so prompt callbacks queued on the main executor run, then wraps the
    // call's argument text in brackets and parses it as a JSON array; e.g. window.f(true,"x");
    // gives [true,"x"]. Returns null if nothing was evaluated.
    private fun arguments(function: String): String? {
        shadowOf(Looper.getMainLooper()).idle()
        val script = shadowOf(activity.webView).lastEvaluatedJavascript ?: return null
        return JSONArray("[" + script.substringAfter("window.$function(").substringBefore(");") + "]").toString()
    }

    // The third argument is itself a JSON string, the signed template, from which the context name
    // is read.
    private fun signedContext() = JSONObject(JSONArray(arguments("onAndroidBiometricResult")).getString(2)).getString("context")

    @Test
    fun startShowsTheWebFrontEndWithTheBridgeAndBackLeaves() {
        assertEquals("AriseFinance", activity.title)
        // This holds only once composition has attached the WebView to the activity's window.
        assertEquals(activity.window.decorView, activity.webView.rootView)
        assertEquals("https://service.example/", shadowOf(activity.webView).lastLoadedUrl)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun oneTouchReportsTheSignedTemplateOrTheErrorAndNothingOnAFailedRead() {
        bridge.authenticateFingerprint("LOGIN")
        failCurrentSessionOnce()
        // A failed read leaves the prompt open and reports nothing to the page.
        assertNull(arguments("onAndroidBiometricResult"))
        authenticateCurrentSessionSuccessfully()
        assertTrue(arguments("onAndroidBiometricResult")!!.startsWith("[true,"))
        assertEquals("LOGIN", signedContext())
        bridge.authenticateFingerprint("LOGIN")
        authenticateCurrentSessionWithError(7, "Bloqueado")
        assertEquals("[false,\"Bloqueado\",\"\"]", arguments("onAndroidBiometricResult"))
    }

    @Test
    fun fiveTouchReportsEachSignedTouchTheFinalResultAndFailures() {
        bridge.captureFingerprintStep(5, "ENROLL")
        authenticateCurrentSessionSuccessfully()
        // A successful step sends seven values: true, three non-empty strings, the step number,
        // the mode and 2.
        assertTrue(arguments("onNativeFingerprintSensorResult")!!.matches(Regex("\\[true,\".+\",\".+\",\".+\",5,\"ENROLL\",2]")))
        assertEquals("FP_5TOUCH_STEP_5_ENROLL", signedContext())
        bridge.captureFingerprintStep(2, "VERIFY")
        failCurrentSessionOnce()
        // Unlike the one-touch path, a failed read during a step is reported right away.
        assertTrue(arguments("onNativeFingerprintSensorResult")!!.startsWith("[false,"))
        authenticateCurrentSessionWithError(7, "Bloqueado")
        assertEquals("[false,\"Bloqueado\",\"\",\"\",2,\"VERIFY\",0]", arguments("onNativeFingerprintSensorResult"))
    }

    @Test
    fun signingUsesOneDeviceKeyWhoseCertificateVerifiesTheTemplate() {
        val (template, signature, certificate) = activity.signBiometricChallengeWithResult(null, "CTX")
        val decoded = Base64.decode(certificate, Base64.NO_WRAP).inputStream()
        assertTrue(Signature.getInstance("SHA256withECDSA").run {
            initVerify(CertificateFactory.getInstance("X.509").generateCertificate(decoded))
            update(template.toByteArray())
            verify(Base64.decode(signature, Base64.NO_WRAP))
        })
        // Equal certificates across calls show the key was generated only once.
        assertEquals(certificate, activity.signBiometricChallengeWithResult(null, "CTX").third)
    }

    @Test
    fun theWebViewClientRefusesASelfSignedServer() {
        // Signing creates the stub's key pair and self-signed certificate, which the key manager
        // below serves as the server's identity.
        activity.signBiometricChallengeWithResult(null, "") // makes the server's key
        val keys = KeyManagerFactory.getInstance("PKIX")
        keys.init(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }, null)
        // Port 0 lets the system choose a free port.
        val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.start()
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://localhost:${server.address.port}/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val response = shadowOf(activity.webView).webViewClient.shouldInterceptRequest(activity.webView, request)!!
        server.stop(0)
        assertEquals(403, response.statusCode)
        assertEquals(-1, response.data.read())
        // The handshake failure surfaces as an SSLException, logged once under pinned_fetch before
        // the empty 403 is returned.
        assertTrue(ShadowLog.getLogsForTag("pinned_fetch").single().throwable is SSLException)
    }

    @Test
    fun pinningPassesOnlyATrustedChainWithAPinnedRoot() {
        val system = TrustManagerFactory.getInstance("PKIX").apply { init(null as KeyStore?) }.trustManagers[0] as X509TrustManager
        val pinning = PinningTrustManager(system, "service.example", X509TrustManagerExtensions(system))
        // Builds a chain from the system roots whose subject contains the given CN, so none yields
        // an empty chain and Amazon Root CA 1 a trusted root outside the pins.
        fun check(root: String) = pinning.checkServerTrusted(system.acceptedIssuers.filter { "CN=$root," in it.subjectX500Principal.name }.toTypedArray(), "RSA")
        assertEquals("EMPTY_TLS_CERTIFICATE_CHAIN", assertThrows(SecurityException::class.java) { check("none") }.message)
        assertEquals("ROOT_CA_SPKI_PIN_MISMATCH", assertThrows(SecurityException::class.java) { check("Amazon Root CA 1") }.message)
        check("ISRG Root X1")
    }
}
