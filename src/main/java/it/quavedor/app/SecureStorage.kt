/*
 * Turns strings into Base64 text for storage and back, using AES-GCM under one Android Keystore
 * key found by alias. encrypt and decrypt each get the key through secretKey, which creates the
 * key the first time it finds none, so there is no setup call to make first. Every sealed value is
 * the 12-byte IV followed by the ciphertext with its 16-byte tag, and decrypt depends on exactly
 * that layout.
 */
package it.quavedor.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts stored values with AES/GCM under a key that the Android Keystore holds; the result is
 * Base64 of the IV followed by the ciphertext.
 */
class SecureStorage(context: Context) {
    /**
     * Null comes back as null. No IV is given to init, so the provider makes one and cipher.iv
     * reads it back; this is why it must be read after init.
     */
    fun encrypt(value: String?): String? {
        if (value == null) {
            return null
        }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        // doFinal appends the 128-bit tag to the ciphertext; for example, a 5-byte string gives 12
        // + 5 + 16 = 33 bytes, which become 44 Base64 characters.
        val sealed = cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(sealed, Base64.NO_WRAP)
    }

    fun decrypt(value: String): String? {
        val sealed = Base64.decode(value, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first IV_BYTES of the decoded bytes are the IV. If the input is not Base64, is
        // shorter than the IV, has been altered, or was sealed under another key, an exception is
        // thrown here or in doFinal instead of a value being returned.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
        return String(cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES), Charsets.UTF_8)
    }

    private fun secretKey(): SecretKey {
        // The keystore is opened again on every call; the key material stays inside it and only a
        // handle comes back.
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        // No entry exists under the alias yet, so a 256-bit key is made inside the keystore,
        // limited to GCM with no padding to match TRANSFORMATION.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "quavedor_config_key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
