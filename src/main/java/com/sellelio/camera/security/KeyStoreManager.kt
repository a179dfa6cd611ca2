/*
 * Encrypts string values under per-alias AES-256 GCM keys held in the Android KeyStore and saves
 * the ciphertext and IV as Base64 in the "ks_store" preferences file. storeKey creates the key on
 * first use and writes alias_iv and alias_data entries. retrieveKey reads both entries back and
 * decrypts them with the key of the same alias, so a value is readable only after storeKey ran for
 * that alias.
 */
package com.sellelio.camera.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Manages AES-256 keys in the Android KeyStore and stores values encrypted with them
 */
class KeyStoreManager(private val context: Context) {

    companion object {
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * GCM authentication tag length in bits, passed together with the stored IV when
         * decrypting.
         */
        private const val TAG_LENGTH = 128
    }

    /**
     * Generate or retrieve a key from Android KeyStore
     */
    private fun getOrCreateKey(alias: String): SecretKey {
        // load(null) must be called on the AndroidKeyStore instance before keys can be looked up
        // or generated.
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }

        // Reusing the existing key keeps values stored earlier under this alias decryptable;
        // generating a new one would leave them unreadable.
        val existingKey = keyStore.getKey(alias, null) as SecretKey?
        if (existingKey != null) {
            return existingKey
        }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        val keyGenSpec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        keyGenerator.init(keyGenSpec)
        return keyGenerator.generateKey()
    }

    /**
     * Encrypt a value with the alias's KeyStore key and store it in SharedPreferences
     */
    fun storeKey(alias: String, value: String) {
        val key = getOrCreateKey(alias)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)

        // The cipher generates the IV during init, so each call gets a new one, and it must be
        // saved next to the ciphertext.
        val iv = cipher.iv
        // doFinal appends the GCM tag to the ciphertext, and decryption later checks it.
        val encrypted = cipher.doFinal(value.toByteArray())

        val prefs = context.getSharedPreferences("ks_store", Context.MODE_PRIVATE)
        prefs.edit()
            .putString("${alias}_iv", android.util.Base64.encodeToString(iv, android.util.Base64.NO_WRAP))
            .putString("${alias}_data", android.util.Base64.encodeToString(encrypted, android.util.Base64.NO_WRAP))
            .apply()
    }

    /**
     * Read a stored value from SharedPreferences and decrypt it with the alias's KeyStore key
     */
    fun retrieveKey(alias: String): String? {
        val prefs = context.getSharedPreferences("ks_store", Context.MODE_PRIVATE)
        // If either entry is missing, nothing complete was stored for this alias, so the method
        // returns null instead of throwing.
        val ivB64 = prefs.getString("${alias}_iv", null) ?: return null
        val dataB64 = prefs.getString("${alias}_data", null) ?: return null

        val iv = android.util.Base64.decode(ivB64, android.util.Base64.NO_WRAP)
        val encrypted = android.util.Base64.decode(dataB64, android.util.Base64.NO_WRAP)

        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        // If the prefs entries exist but the KeyStore holds no key for the alias, the result is
        // null as well.
        val key = keyStore.getKey(alias, null) as? SecretKey ?: return null

        val cipher = Cipher.getInstance(TRANSFORMATION)
        val gcmSpec = GCMParameterSpec(TAG_LENGTH, iv)
        cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec)
        // If the stored data or IV was altered, doFinal throws because the GCM tag no longer
        // matches.
        return String(cipher.doFinal(encrypted))
    }
}
