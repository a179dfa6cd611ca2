package com.sellelio.camera.camera

// ─── Bind strategy per hardware class ────────────────────────────────────────

enum class BindStrategy {
    /**
     * Used by every override and by the registry's conservative fallback.
     */
    PREVIEW_ONLY,   // bind Preview alone
    COBIND,         // Preview bound together with other use cases
    SERVICE_MANAGED
}
