package com.unity3d.ads.core.data.repository

// Implemented by the factory's caller.
interface OrientationRepository {
    fun getResumedActivityOrientation(): Orientation
}

// value is one of ActivityInfo's SCREEN_ORIENTATION_* constants.
data class Orientation(val value: Int)
