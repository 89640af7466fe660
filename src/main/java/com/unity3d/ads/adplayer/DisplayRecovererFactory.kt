/*
 * Builds a DisplayRecoverer for one opportunity, its ad and show options, in the given scope, or
 * returns null.
 */
package com.unity3d.ads.adplayer

import com.unity3d.ads.core.data.model.AdObject
import kotlinx.coroutines.CoroutineScope

internal fun interface DisplayRecovererFactory {
    operator fun invoke(
        opportunityId: String,
        adObject: AdObject?,
        showOptions: AndroidShowOptions,
        scope: CoroutineScope,
    ): DisplayRecoverer?
}
