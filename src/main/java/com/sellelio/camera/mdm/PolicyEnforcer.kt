/*
 * Turns a JSON policy into a Policy, saves each field and the raw JSON in private
 * SharedPreferences, and reads them back for other code. In this class, applyPolicy is the only
 * writer. getCurrentPolicy, the two flag getters and getUploadConstraints read the same keys with
 * the same defaults. Before any policy is applied they report settings locked, auto-record on,
 * uploads on unmetered networks only, streaming on any network and a 12-hour recording limit.
 */
package com.sellelio.camera.mdm

import android.content.Context

import androidx.work.Constraints
import androidx.work.NetworkType

import org.json.JSONObject

class PolicyEnforcer(private val context: Context) {
    companion object {
        const val PREFS_NAME = "sellelio_policy"
        const val KEY_SETTINGS_LOCKED = "settings_locked"
        const val KEY_STREAM_WIFI_ONLY = "stream_wifi_only"
        const val KEY_UPLOAD_WIFI_ONLY = "upload_wifi_only"
        const val KEY_MAX_RECORDING_HOURS = "max_recording_hours"
        const val KEY_AUTO_RECORD_ON_DRAW = "auto_record_on_draw"
        const val KEY_LAST_POLICY = "last_policy_json"
    }

    data class Policy(
        val settingsLocked: Boolean = true,
        val streamWifiOnly: Boolean = false,
        val uploadWifiOnly: Boolean = true,
        val maxRecordingHours: Int = 12,
        val autoRecordOnDraw: Boolean = true,
        val rawJson: String = ""
    )

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun applyPolicy(policyJson: String): Policy {
        /**
         * A malformed string makes the JSONObject constructor throw JSONException here, before
         * anything is saved, so the previously stored policy stays in force.
         */
        val json = JSONObject(policyJson)

        /**
         * Keys missing from the JSON fall back to the same defaults as Policy's constructor and
         * the prefs getters. For example, {"stream_wifi_only":true} turns streaming Wi-Fi-only and
         * leaves the other four values at their defaults.
         */
        val policy = Policy(
            settingsLocked = json.optBoolean("settings_locked", true),
            streamWifiOnly = json.optBoolean("stream_wifi_only", false),
            uploadWifiOnly = json.optBoolean("upload_wifi_only", true),
            maxRecordingHours = json.optInt("max_recording_hours", 12),
            autoRecordOnDraw = json.optBoolean("auto_record_on_draw", true),
            rawJson = policyJson
        )

        // Persist policy
        prefs.edit()
            .putString(KEY_LAST_POLICY, policyJson)
            .putBoolean(KEY_SETTINGS_LOCKED, policy.settingsLocked)
            .putBoolean(KEY_STREAM_WIFI_ONLY, policy.streamWifiOnly)
            .putBoolean(KEY_UPLOAD_WIFI_ONLY, policy.uploadWifiOnly)
            .putInt(KEY_MAX_RECORDING_HOURS, policy.maxRecordingHours)
            .putBoolean(KEY_AUTO_RECORD_ON_DRAW, policy.autoRecordOnDraw)
            .apply()

        /**
         * apply() updates the in-memory prefs at once and writes to disk in the background, so a
         * getCurrentPolicy call made right after this already sees the new values.
         */
        return policy
    }

    fun getCurrentPolicy(): Policy {
        return Policy(
            settingsLocked = prefs.getBoolean(KEY_SETTINGS_LOCKED, true),
            streamWifiOnly = prefs.getBoolean(KEY_STREAM_WIFI_ONLY, false),
            uploadWifiOnly = prefs.getBoolean(KEY_UPLOAD_WIFI_ONLY, true),
            maxRecordingHours = prefs.getInt(KEY_MAX_RECORDING_HOURS, 12),
            autoRecordOnDraw = prefs.getBoolean(KEY_AUTO_RECORD_ON_DRAW, true),
            rawJson = prefs.getString(KEY_LAST_POLICY, "") ?: ""
        )
    }

    fun isSettingsLocked(): Boolean = prefs.getBoolean(KEY_SETTINGS_LOCKED, true)
    fun isAutoRecordOnDrawEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_RECORD_ON_DRAW, true)

    fun getUploadConstraints(): Constraints {
        // With upload_wifi_only true, work built with these constraints waits for an unmetered
        // network; false relaxes this to any connected network.
        val wifiOnly = prefs.getBoolean(KEY_UPLOAD_WIFI_ONLY, true)
        return Constraints.Builder()
            .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .build()
    }
}
