/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks: a KeyStore of that
 * name and an EC KeyPairGenerator that takes a KeyGenParameterSpec. Keys live in this JVM's memory,
 * one store per JVM as on one device. The start and the tests install it; the app never does.
 */
package standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

object AndroidKeyStoreStandIn {
    private val entries = ConcurrentHashMap<String, KeyPair>()

    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(Prov())
    }

    class Prov : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyPairGenerator.EC", Gen::class.java.name)
        }
    }

    /** The generated pair stays in the store under the spec's alias. */
    class Gen : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            val g = KeyPairGenerator.getInstance("EC", Security.getProviders("KeyPairGenerator.EC").first { it.name != "AndroidKeyStore" })
            g.initialize(s.algorithmParameterSpec)
            // Android's keystore keeps private keys unexportable and enforces the spec's purposes
            // and digests. This stub instead holds an ordinary software key pair and uses only the
            // spec's alias and algorithmParameterSpec.
            return g.generateKeyPair().also { entries[s.keystoreAlias] = it }
        }
    }

    /** Self-issued certificate: holds only the public key, as Identity reads it. */
    private class Cert(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException()
        override fun toString() = "stand-in certificate for $key"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { Cert(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        /**
         * This stub gives no creation date, whereas Android's keystore returns when the entry was
         * made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        /**
         * Android's keystore accepts imported keys here, but this stub refuses them.
         */
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }
}
