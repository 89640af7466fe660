package com.unity3d.ads.core.data.repository

// Implemented by the factory's caller.
interface SessionRepository {
    fun getFeatureFlags(): FeatureFlags
    fun getNativeConfiguration(): NativeConfiguration
}

data class FeatureFlags(
    val recoverFullscreenDisplayEnabled: Boolean = false,
    // Null or 0 means the default age.
    val recoverFullscreenDisplayMaxBackgroundAgeMs: Int? = null,
)

data class NativeConfiguration(
    // 0 means the recovery defaults.
    val overwriteIntentFlagActivity: Int = 0,
)
