/*
 * Robolectric tests of the recoverer that displayRecovererFactory builds, driven through
 * TestCaller's in-memory flags, focus and event log. Each case builds recoverers for opportunity
 * "op" in backgroundScope, calls handleExternalDestroy and checks its result, the launched intent
 * and the logged recovery_failure reasons. Real display activities are built, so their ready and
 * visibility posts flow through the shared message flow. Waits run on runTest's virtual clock, so
 * the timeouts end without real delay.
 */
package com.unity3d.ads.adplayer

import android.app.Activity
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.os.SystemClock
import com.unity3d.ads.adplayer.DisplayMessage.DisplayReady
import com.unity3d.ads.adplayer.DisplayMessage.VisibilityChanged
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.repository.FeatureFlags
import com.unity3d.ads.core.data.repository.NativeConfiguration
import java.lang.ref.WeakReference
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DisplayRecovererTest {
    private val caller = TestCaller()
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * The !! expects an enabled flag to yield a recoverer, and runCurrent runs the work it queued
     * on the scheduler before the test goes on.
     */
    private fun TestScope.recoverer(ad: AdObject? = null) =
        caller.factory("op", ad, AndroidShowOptions(mapOf("muted" to true)), backgroundScope)!!.also { runCurrent() }

    /**
     * setup() runs create, start and resume, so this posts DisplayReady and then a visible change
     * for "op".
     */
    private fun display() =
        Robolectric.buildActivity(FullScreenWebViewDisplay::class.java, Intent().putExtra("opportunityId", "op")).setup()

    @Test
    fun factoryReadsTheFlagAtEachCallAndStopEndsTaskRemovalDetection() = runTest {
        val service = AdTaskRemovalDetectionService::class.java.name
        recoverer().stop()
        assertEquals(service, app.nextStartedService.component!!.className)
        assertEquals(service, app.nextStoppedService.component!!.className)
        caller.featureFlags = FeatureFlags(recoverFullscreenDisplayEnabled = false)
        assertNull(caller.factory("op", null, AndroidShowOptions(), backgroundScope))
    }

    @Test
    fun recoveryRelaunchesTheDisplayFromTheFocusedHost() = runTest {
        val recoverer = recoverer(AdObject(WeakReference(caller.host)))
        caller.focusHost()
        val (recovered, intent) = caller.recover(this, recoverer)
        assertTrue(recovered)
        assertEquals(FullScreenWebViewDisplay::class.java.name, intent!!.component!!.className)
        assertEquals("op", intent.getStringExtra("opportunityId"))
        assertEquals("{\"muted\":true}", intent.getStringExtra("showOptions"))
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, intent.getIntExtra("orientation", -1))
        assertTrue(intent.getBooleanExtra(DisplayRecoverer.EXTRA_RECOVERY_REATTACH, false))
        assertEquals(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_NO_ANIMATION, intent.flags)
        assertEquals(
            listOf("external_destroy", "recovery_attempt", "recovery_success").map { "native_show_display_$it" },
            caller.events.map { it.first },
        )
    }

    @Test
    fun refusalsReportTheirReason() = runTest {
        // Clears the log, builds a fresh recoverer, applies the setup, and expects a refusal with
        // exactly one failure reason.
        suspend fun refusal(ad: AdObject? = null, prepare: () -> Unit = {}): String? {
            caller.events.clear()
            val recoverer = recoverer(ad)
            prepare()
            assertFalse(recoverer.handleExternalDestroy(sdkAlreadyDestroyed = false))
            return caller.failures().single()
        }
        // The host is still unfocused here, so the WebView-less check takes precedence over the
        // foreground wait.
        assertEquals("webview_less_unsupported", refusal(AdObject(webViewLessLoadingRequiredData = "data")))
        // Simulates the OS removing the task; the flag stays set until the recovery consumes it.
        assertEquals("task_removed", refusal {
            Robolectric.buildService(AdTaskRemovalDetectionService::class.java).create().get().onTaskRemoved(null)
        })
        // The host never gains focus, so the wait for foreground ends in a timeout.
        assertEquals("foreground_timeout", refusal())
        // From here on the host is focused, so the remaining cases pass the foreground check.
        caller.focusHost()
        val other = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals("host_mismatch", refusal(AdObject(WeakReference(other))))
        // The first launch throws and no display is ever built here, so the wait for confirmation
        // times out.
        assertEquals("confirm_timeout", refusal { caller.host.failingStarts = 1 })
    }

    @Test
    fun hiddenDisplayAgeLimitsRecovery() = runTest {
        caller.focusHost()
        // Builds a display, pauses it, optionally resumes it, moves the clock ms ahead, then
        // expects one failure reason.
        suspend fun afterHidden(ms: Long, visibleAgain: Boolean = false): String? {
            caller.events.clear()
            val recoverer = recoverer()
            display().pause().also { if (visibleAgain) it.resume() }
            runCurrent()
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + ms)
            recoverer.handleExternalDestroy(sdkAlreadyDestroyed = false)
            return caller.failures().single()
        }
        // A display hidden for 31 s is past the default limit.
        assertEquals("background_age_exceeded", afterHidden(31_000))
        // A visible display has no age; recovery goes on and waits for a display that never comes.
        assertEquals("confirm_timeout", afterHidden(31_000, visibleAgain = true))
        // A configured 10 s limit replaces the default, so 11 s hidden exceeds it.
        caller.featureFlags = caller.featureFlags.copy(recoverFullscreenDisplayMaxBackgroundAgeMs = 10_000)
        assertEquals("background_age_exceeded", afterHidden(11_000))
    }

    @Test
    fun aConcurrentIncidentIsGuardedButALaterOneIsHandled() = runTest {
        val recoverer = recoverer()
        val first = async { recoverer.handleExternalDestroy(sdkAlreadyDestroyed = false) }
        runCurrent()
        assertTrue(recoverer.handleExternalDestroy(sdkAlreadyDestroyed = false))
        assertFalse(first.await())
        assertFalse(recoverer.handleExternalDestroy(sdkAlreadyDestroyed = true))
        assertFalse(recoverer.handleExternalDestroy(sdkAlreadyDestroyed = false))
        assertEquals(listOf("foreground_timeout", "foreground_timeout"), caller.failures())
    }

    @Test
    fun configuredIntentFlagsFallBackToTheDefaults() = runTest {
        caller.focusHost()
        caller.nativeConfiguration = NativeConfiguration(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TOP)
        recoverer().handleExternalDestroy(sdkAlreadyDestroyed = false)
        // Only launches that reach super.startActivity are recorded, so a thrown launch leaves no
        // intent behind.
        assertEquals(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TOP, shadowOf(caller.host).nextStartedActivity.flags)
        caller.host.failingStarts = 1
        recoverer().handleExternalDestroy(sdkAlreadyDestroyed = false)
        assertEquals(FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_NO_ANIMATION, shadowOf(caller.host).nextStartedActivity.flags)
    }

    @Test
    fun displayPostsReadyAndVisibility() = runTest {
        val posted = mutableListOf<DisplayMessage>()
        // The unconfined collector subscribes before the display is built, so every post arrives,
        // in order.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) {
            AndroidFullscreenWebViewAdPlayer.displayMessages.toList(posted)
        }
        display().pause()
        assertEquals(listOf(DisplayReady("op"), VisibilityChanged("op", true), VisibilityChanged("op", false)), posted)
    }
}
