/*
 * Picks a CameraProfile for the running device. It first tries a case-insensitive substring match
 * of the device model against a fixed table. If nothing matches, it reads the hardware level of
 * the first camera the Camera2 service lists. LEGACY and LIMITED map to preview-only, with AE
 * reset only for LEGACY, and FULL and LEVEL_3 map to cobinding. Other levels, no camera, or any
 * exception give the preview-only fallback, so callers always get a profile.
 */
package com.sellelio.camera.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Log

// ─── Registry ────────────────────────────────────────────────────────────────

object CameraProfileRegistry {
    private const val TAG = "SelleLio.CPR"

    // Model substring → profile. First matching key wins.
    private val overrides: Map<String, CameraProfile> = mapOf(
        // moto g play / g power models — preview-only with AE reset
        "moto g play - 2024"  to CameraProfile("moto-g-play-2024",  BindStrategy.PREVIEW_ONLY, true),
        "moto g power 2025"   to CameraProfile("moto-g-power-2025", BindStrategy.PREVIEW_ONLY, true),
        "moto g play 2024"   to CameraProfile("moto-g-play-2024",  BindStrategy.PREVIEW_ONLY, true),
        "moto g power"       to CameraProfile("moto-g-power",      BindStrategy.PREVIEW_ONLY, true),
        "moto g play"        to CameraProfile("moto-g-play",       BindStrategy.PREVIEW_ONLY, true),
    )

    /**
     * Resolve profile by model name first, then query Camera2 hardware level.
     * Never returns null — always safe preview-only fallback.
     */
    fun profileFor(context: Context): CameraProfile {
        // Lowercased once, so "Moto G Play - 2024" becomes "moto g play - 2024" and matches the
        // first key before the shorter "moto g play" key is tried.
        val model = Build.MODEL.lowercase()

        // 1. Hardcoded override table
        overrides.entries.firstOrNull { model.contains(it.key.lowercase()) }?.let {
            Log.i(TAG, "Override match: '$model' → ${it.value.modelKey}")
            // A table hit returns at once and skips the Camera2 query.
            return it.value
        }

        // 2. Live Camera2 query
        return try {
            val cm      = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // This return leaves profileFor itself, so a device that lists no camera IDs gets the
            // fallback. Only the first listed ID is checked.
            val camId   = cm.cameraIdList.firstOrNull() ?: return safeDefault(model)
            val chars   = cm.getCameraCharacteristics(camId)
            // The level may be null, which falls through to the else branch.
            val level   = chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)

            when (level) {
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY ->
                    CameraProfile(model, BindStrategy.PREVIEW_ONLY, forceAeReset = true)
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED ->
                    CameraProfile(model, BindStrategy.PREVIEW_ONLY, forceAeReset = false)
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 ->
                    CameraProfile(model, BindStrategy.COBIND, forceAeReset = false)
                else ->
                    safeDefault(model)
            }.also {
                Log.i(TAG, "Auto-detect hw-level=$level → ${it.bindStrategy} [${it.forceAeReset}]")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Camera2 query failed: ${e.message}")
            // Any exception thrown here ends in the same conservative profile.
            safeDefault(model)
        }
    }

    /** Conservative fallback: preview-only, force AE reset. */
    private fun safeDefault(model: String) =
        CameraProfile(model, BindStrategy.PREVIEW_ONLY, forceAeReset = true)
}
