/*
 * Fullscreen activity that reports its lifecycle to
 * AndroidFullscreenWebViewAdPlayer.displayMessages, tagged with the opportunity id from its
 * intent. Creation applies the orientation extra, unspecified when absent, and posts DisplayReady.
 * After that, each resume posts a visible change and each pause a hidden one. Posting uses
 * tryEmit, so no lifecycle callback suspends.
 */
package com.unity3d.ads.adplayer

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle

class FullScreenWebViewDisplay : Activity() {
    private var opportunityId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        opportunityId = intent.getStringExtra("opportunityId").orEmpty()
        requestedOrientation = intent.getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        post(DisplayMessage.DisplayReady(opportunityId))
    }

    override fun onResume() {
        super.onResume()
        post(DisplayMessage.VisibilityChanged(opportunityId, isVisible = true))
    }

    override fun onPause() {
        super.onPause()
        post(DisplayMessage.VisibilityChanged(opportunityId, isVisible = false))
    }

    private fun post(message: DisplayMessage) {
        AndroidFullscreenWebViewAdPlayer.displayMessages.tryEmit(message)
    }
}
