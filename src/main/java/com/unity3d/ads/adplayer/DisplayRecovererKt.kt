/*
 * Supplies a DisplayRecovererFactory that, for each request, either returns null or builds a
 * DisplayRecoverer from the captured repositories and starts it.
 */
@file:JvmName("DisplayRecovererKt")

package com.unity3d.ads.adplayer

import android.content.Context

import com.unity3d.ads.core.data.repository.FocusRepository
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent

/**
 * The feature flag is read on every factory call, not once when the factory is built, so a flag
 * change affects later shows.
 */
internal fun displayRecovererFactory(
  sessionRepository: SessionRepository,
  focusRepository: FocusRepository,
  sendDiagnosticEvent: SendDiagnosticEvent,
  context: Context,
  orientationRepository: OrientationRepository
): DisplayRecovererFactory = DisplayRecovererFactory { opportunityId, adObject, showOptions, scope ->
    if (!sessionRepository.getFeatureFlags().recoverFullscreenDisplayEnabled) {
        // With the flag off, callers receive null and get no recoverer.
        null
    } else {
        // start(scope) runs before the instance is returned, so callers get an already started
        // recoverer.
        DisplayRecoverer(
            opportunityId = opportunityId,
            adObject = adObject,
            sessionRepository = sessionRepository,
            focusRepository = focusRepository,
            sendDiagnosticEvent = sendDiagnosticEvent,
            context = context,
            orientationRepository = orientationRepository,
            showOptions = showOptions
        ).also { it.start(scope) }
    }
}
