/*
 * Wraps the system trust manager so a server chain must pass platform validation for a host and
 * also carry a pinned key. X509TrustManagerExtensions builds and verifies the chain. The chain is
 * accepted only if one of its certificates has a SHA-256 SPKI hash listed in
 * MainActivity.STABLE_ROOT_CA_SPKI_PINS. Client checks and accepted issuers go straight to the
 * system manager.
 */
package com.example.arisefinance

import android.net.http.X509TrustManagerExtensions
import android.util.Base64
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

internal class PinningTrustManager(
    private val systemTrustManager: X509TrustManager,
    private val hostHint: String,
    private val trustManagerExt: X509TrustManagerExtensions
) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        systemTrustManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        if (chain == null || chain.isEmpty()) {
            throw SecurityException("EMPTY_TLS_CERTIFICATE_CHAIN")
        }

        // A blank hint falls back to the leaf's subject CN with any wildcard prefix dropped, e.g.
        // CN=*.api.example.org gives api.example.org; a missing CN or parse failure yields
        // service.example.
        val host = hostHint.trim().ifEmpty {
            try {
                extractSubjectCommonName(chain[0])
            } catch (e: Exception) {
                null
            } ?: "service.example"
        }

        // A null authType is checked as RSA; any validation failure throws here, before pins are
        // read.
        val trustedChain = if (authType == null) {
            trustManagerExt.checkServerTrusted(chain, "RSA", host)
        } else {
            trustManagerExt.checkServerTrusted(chain, authType, host)
        }

        // Validity dates are checked before each pin in chain order, so an expired certificate
        // ahead of the matching one throws.
        for (certificate in trustedChain) {
            certificate.checkValidity()
            val pin = spkiPin(certificate)
            if (pin in MainActivity.STABLE_ROOT_CA_SPKI_PINS) {
                return
            }
        }

        throw SecurityException("ROOT_CA_SPKI_PIN_MISMATCH")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return systemTrustManager.acceptedIssuers
    }

    private fun extractSubjectCommonName(certificate: X509Certificate): String? {
        val dn = certificate.subjectX500Principal?.name.orEmpty()
        return Regex("CN=([^,]+)")
            .find(dn)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.removePrefix("*.")
    }

    private fun spkiPin(certificate: X509Certificate): String {
        // The hash covers the encoded public key, which is then Base64-encoded without line breaks
        // to match the pin format.
        val digest = MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded)
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }
}
