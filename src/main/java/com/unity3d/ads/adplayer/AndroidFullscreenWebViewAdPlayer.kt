package com.unity3d.ads.adplayer

import kotlinx.coroutines.flow.MutableSharedFlow

internal class AndroidFullscreenWebViewAdPlayer {
    companion object {
        // The buffer lets tryEmit from an activity callback reach collectors that are subscribed.
        val displayMessages = MutableSharedFlow<DisplayMessage>(extraBufferCapacity = 64)
    }
}
