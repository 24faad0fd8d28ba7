// Stand-in for the device's Android Keystore, which Robolectric lacks: one shared in-memory store,
// and EC key pairs with self-signed certificates kept under the spec's alias. Tests and launcher only.
package stubs

import android.security.keystore.KeyGenParameterSpec
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.security.*
import java.security.spec.*

object AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    private val store = PKCS12KeyStoreSpi.BCPKCS12KeyStore()

    init {
        putService(object : Service(this, "KeyStore", name, "", null, null) {
            override fun newInstance(constructorParameter: Any?) = store
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", "", null, null) {
            override fun newInstance(constructorParameter: Any?) = Generator()
        })
    }

    fun install() {
        Security.removeProvider(name)
        Security.addProvider(this)
    }

    class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        /**
         * The spec's purposes and digests are only stored, unlike the device keystore, which
         * rejects signing with an unauthorized digest.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val pair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()
            val holder = JcaX509v3CertificateBuilder(
                spec.certificateSubject, spec.certificateSerialNumber, spec.certificateNotBefore,
                spec.certificateNotAfter, spec.certificateSubject, pair.public
            ).build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
            val certificate = JcaX509CertificateConverter().getCertificate(holder)
            // The private key stays readable in memory, unlike device keystore keys, which cannot
            // be exported.
            store.engineSetKeyEntry(spec.keystoreAlias, pair.private, null, arrayOf(certificate))
            return pair
        }
    }
}
