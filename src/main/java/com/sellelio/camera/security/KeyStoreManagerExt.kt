/*
 * Keeps enrollment values (camera id, server URL, MDM URL and HMAC key) as strings in the
 * EncryptedSharedPreferences file "sellelio_secure_prefs", exposed as extension functions on
 * KeyStoreManager. Each getter and setter calls getPrefs, which rebuilds the master key and the
 * encrypted prefs wrapper. Each one takes a Context argument because extensions cannot reach the
 * manager's private context.
 */
package com.sellelio.camera.security

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

private fun getPrefs(context: Context): SharedPreferences {
    val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    // Key names are encrypted with deterministic AES256-SIV so lookups by name still work, while
    // values are encrypted with AES256-GCM.
    return EncryptedSharedPreferences.create(
        context,
        "sellelio_secure_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
}

fun KeyStoreManager.getCameraId(context: Context): String? = getPrefs(context).getString("camera_id", null)
fun KeyStoreManager.getServerUrl(context: Context): String? = getPrefs(context).getString("server_url", null)
fun KeyStoreManager.getMdmUrl(context: Context): String? = getPrefs(context).getString("mdm_url", null)
fun KeyStoreManager.getHmacKey(context: Context): String? = getPrefs(context).getString("hmac_key", null)
/**
 * Enrollment is judged only by a stored camera_id; the other values are not checked.
 */
fun KeyStoreManager.isEnrolled(context: Context): Boolean = getPrefs(context).getString("camera_id", null) != null

fun KeyStoreManager.saveCameraId(context: Context, id: String) = getPrefs(context).edit().putString("camera_id", id).apply()
fun KeyStoreManager.saveServerUrl(context: Context, url: String) = getPrefs(context).edit().putString("server_url", url).apply()
fun KeyStoreManager.saveMdmUrl(context: Context, url: String) = getPrefs(context).edit().putString("mdm_url", url).apply()
fun KeyStoreManager.saveHmacKey(context: Context, key: String) = getPrefs(context).edit().putString("hmac_key", key).apply()

/**
 * These delegate to the save functions and write the same prefs entries.
 */
fun KeyStoreManager.storeCameraId(context: Context, id: String) = saveCameraId(context, id)
fun KeyStoreManager.storeHmacKey(context: Context, key: String) = saveHmacKey(context, key)
