package com.unity3d.ads.core.data.model

import android.app.Activity
import java.lang.ref.WeakReference

data class AdObject(
    // The activity the ad was shown on.
    val activity: WeakReference<Activity>? = null,
    // Set when the ad is shown without a WebView.
    val webViewLessLoadingRequiredData: Any? = null,
)
