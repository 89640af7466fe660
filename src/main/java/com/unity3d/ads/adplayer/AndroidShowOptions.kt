/*
 * Carries an optional map of show options for a fullscreen display.
 */
package com.unity3d.ads.adplayer

data class AndroidShowOptions(
    val unityAdsShowOptions: Map<String, Any?>? = null,
)
