package com.unity3d.ads.adplayer

// Posted by a display to AndroidFullscreenWebViewAdPlayer.displayMessages.
sealed class DisplayMessage {
    data class VisibilityChanged(val opportunityId: String, val isVisible: Boolean) : DisplayMessage()
    data class DisplayReady(val opportunityId: String) : DisplayMessage()
}
