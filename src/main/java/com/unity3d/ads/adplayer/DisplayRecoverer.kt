package com.unity3d.ads.adplayer

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.repository.FocusRepository
import com.unity3d.ads.core.data.repository.FocusState
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

internal class DisplayRecoverer internal constructor(
    private val opportunityId: String,
    private val adObject: AdObject?,
    private val sessionRepository: SessionRepository,
    private val focusRepository: FocusRepository,
    private val sendDiagnosticEvent: SendDiagnosticEvent,
    private val context: Context,
    private val orientationRepository: OrientationRepository,
    private val showOptions: AndroidShowOptions,
) {
    // Guards against handling a second external destroy while an earlier incident is being handled.
    private val incidentInProgress = AtomicBoolean(false)

    // Set when the display becomes hidden, cleared when it becomes visible again.
    // Used to reject recovery when the display has been hidden for too long.
    private val displayHiddenAtMs = AtomicLong(0L)

    // Starts task removal detection and tracks when the display of this opportunity was hidden.
    fun start(scope: CoroutineScope) {
        AdTaskRemovalDetectionService.start(context)
        AndroidFullscreenWebViewAdPlayer.displayMessages
            .filterIsInstance<DisplayMessage.VisibilityChanged>()
            .filter { it.opportunityId == opportunityId }
            .onEach {
                if (it.isVisible) {
                    displayHiddenAtMs.set(0L)
                } else {
                    // compareAndSet keeps the first hidden time, so repeated hidden messages never
                    // push the age forward; only a visible message resets it.
                    displayHiddenAtMs.compareAndSet(0L, SystemClock.elapsedRealtime())
                }
            }
            .launchIn(scope)
    }

    // Returns true if the display was recreated or an incident is already being handled, false otherwise.
    suspend fun handleExternalDestroy(
        sdkAlreadyDestroyed: Boolean
    ): Boolean {
        // A concurrent call while the flag is set counts as handled and returns true.
        if (!incidentInProgress.compareAndSet(false, true)) return true
        return try {
            // 1. Sample OS signals.
            sendDiagnosticEvent(
                "native_show_display_external_destroy",
                adObject = adObject,
            )
            val taskRemoved = AdTaskRemovalDetectionService.consumeTaskRemoved()
            // 2. Recovery path.
            if (!sdkAlreadyDestroyed) {
                attemptDisplayRecovery(taskRemoved)
            } else false
        } catch (ex: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still cancels; any other
            // throwable is reported as "not recovered".
            throw ex
        } catch (ex: Throwable) {
            false
        } finally {
            // The incident ends here whatever its outcome, so a later external destroy is handled.
            incidentInProgress.set(false)
        }
    }

    fun stop() {
        AdTaskRemovalDetectionService.stop(context)
    }

    private suspend fun attemptDisplayRecovery(
        taskRemoved: Boolean,
    ): Boolean {
        sendDiagnosticEvent(
            "native_show_display_recovery_attempt",
            adObject = adObject,
        )

        // 1. Reject WebView-less ads.
        if (adObject?.webViewLessLoadingRequiredData != null) {
            fail("webview_less_unsupported")
            return false
        }

        // 2. Reject if the task was removed.
        if (taskRemoved) {
            fail("task_removed")
            return false
        }

        // 3. Reject if the display has been hidden for too long.
        val displayHiddenAt = displayHiddenAtMs.get()
        // Zero means the display is visible or was never hidden, so no age limit applies. Example:
        // hidden at 10_000, now 45_000, giving 35_000 > 30_000, so recovery is rejected.
        if (displayHiddenAt != 0L &&
            SystemClock.elapsedRealtime() - displayHiddenAt > maxBackgroundAgeMs()
        ) {
            fail("background_age_exceeded")
            return false
        }
        // 4. Wait for a focused host activity that is not our own display.
        val targetActivity = withTimeoutOrNull(RECOVERY_TIMEOUT_MS) {
            // Cleared weak references and our own display activity are skipped, so the wait
            // continues until a live host activity gains focus.
            focusRepository.focusState
                .mapNotNull {
                    (it as? FocusState.Focused)?.activity?.get()
                        ?.takeIf { activity -> activity !is FullScreenWebViewDisplay }
                }
                .first()
        } ?: run {
            fail("foreground_timeout")
            return false
        }
        // 5. If the activity the ad was shown on is known, it must be the focused one.
        val showActivity = adObject?.activity?.get()
        // Compared by identity. When the original activity is unknown or already collected, any
        // focused host activity is accepted.
        if (showActivity != null && showActivity !== targetActivity) {
            fail("host_mismatch")
            return false
        }
        // 6. Listen for our spawned display to post DisplayReady. Subscribe first, then
        //    launch the display activity.
        val result = withTimeoutOrNull(RECOVERY_TIMEOUT_MS) {
            coroutineScope {
                val registered = CompletableDeferred<Unit>()
                val ready = async {
                    AndroidFullscreenWebViewAdPlayer.displayMessages
                        .onSubscription { registered.complete(Unit) }
                        .first {
                            it is DisplayMessage.DisplayReady && it.opportunityId == opportunityId
                        }
                }
                // Waiting here guarantees the collector is subscribed before the activity starts,
                // so a DisplayReady posted quickly cannot be missed.
                registered.await()
                val launchResult = launchDisplay(targetActivity)

                // A failed launch cancels the listener and yields null, which is reported as
                // confirm_timeout.
                if (launchResult.isFailure) {
                    ready.cancel()
                    null
                } else {
                    ready.await()
                }
            }
        }

        if (result != null) {
            sendDiagnosticEvent(
                "native_show_display_recovery_success",
                adObject = adObject,
            )
            return true
        }
        fail("confirm_timeout")
        return false
    }

    private fun maxBackgroundAgeMs(): Long =
        sessionRepository.getFeatureFlags().recoverFullscreenDisplayMaxBackgroundAgeMs
            ?.takeIf { it != 0 }?.toLong() ?: DEFAULT_MAX_BACKGROUND_AGE_MS

    private fun fail(reason: String) {
        sendDiagnosticEvent(
            "native_show_display_recovery_failure",
            tags = mapOf("reason" to reason),
            adObject = adObject,
        )
    }

    private fun getIntent(
        providedContext: Context,
        intentFlags: Int,
    ): Intent =
        Intent(providedContext, FullScreenWebViewDisplay::class.java).also {
            it.putExtra("opportunityId", opportunityId)
            // Show options travel as a JSON string because the intent extra cannot hold the map
            // itself.
            showOptions.unityAdsShowOptions?.let { options -> it.putExtra("showOptions", JSONObject(options).toString()) }
            it.addFlags(intentFlags)
            it.putExtra("orientation", orientationRepository.getResumedActivityOrientation().value)
            it.putExtra(EXTRA_RECOVERY_REATTACH, true)
        }

    private fun launchDisplay(startContext: Context): Result<Unit> {
        val recoveryIntentFlags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_NO_ANIMATION

        val configuredIntentFlags = sessionRepository.getNativeConfiguration().overwriteIntentFlagActivity

        // A configured value of 0 means "use the recovery defaults".
        val chosenIntentFlags = configuredIntentFlags.takeIf { it != 0 } ?: recoveryIntentFlags

        var result = runCatching {
            startContext.startActivity(getIntent(startContext, chosenIntentFlags))
        }

        val error = result.exceptionOrNull()
        if (error != null) {
            result = runCatching {
                // Retry with the default flags only if configured flags were used.
                if (chosenIntentFlags == recoveryIntentFlags) {
                    throw error
                }
                startContext.startActivity(getIntent(startContext, recoveryIntentFlags))
            }
        }

        return result
    }

    companion object {
        const val DEFAULT_MAX_BACKGROUND_AGE_MS = 30_000L
        private const val RECOVERY_TIMEOUT_MS = 5_000L
        // Marks the intent of a display launched by recovery.
        const val EXTRA_RECOVERY_REATTACH = "isRecoveryReattach"
    }
}
