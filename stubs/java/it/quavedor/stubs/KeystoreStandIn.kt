package it.quavedor.stubs

// Stand-in for the Android Keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" with just what SecureStorage calls (KeyStore load/getEntry and an AES
// KeyGenerator that reads KeyGenParameterSpec's alias). Keys live in memory for the JVM's life.
// The start and the tests install it from inside Robolectric's sandbox; the app never does.

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class KeystoreStandIn : Provider(NAME, "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        /**
         * The stream is ignored here, while the real AndroidKeyStore throws when load is given a
         * non-null stream.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("no certificates")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("kept in memory")
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keyBits = 256
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) keyBits = spec.keySize
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom) = throw IllegalStateException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("not initialised")
            // The key returned here is a plain SecretKeySpec whose getEncoded gives the raw bytes,
            // whereas keys generated in the real Android Keystore do not expose their key
            // material.
            val key = SecretKeySpec(ByteArray(keyBits / 8).also(random::nextBytes), "AES")
            keys[name] = key
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = java.util.concurrent.ConcurrentHashMap<String, SecretKey>()

        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(KeystoreStandIn())
        }

        fun uninstall() = Security.removeProvider(NAME)
    }
}
