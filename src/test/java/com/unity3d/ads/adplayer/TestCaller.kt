/*
 * Wires displayRecovererFactory to in-memory repositories that answer from mutable fields, so a
 * test can change flags, configuration or focus between calls and each read sees the current
 * value. Diagnostic events are only recorded, in order, with their tags. Focus starts Unfocused
 * until focusHost is called. HostActivity can make its next launches throw, which exercises the
 * recovery's fallback launch.
 */
package com.unity3d.ads.adplayer

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.repository.FeatureFlags
import com.unity3d.ads.core.data.repository.FocusRepository
import com.unity3d.ads.core.data.repository.FocusState
import com.unity3d.ads.core.data.repository.NativeConfiguration
import com.unity3d.ads.core.data.repository.Orientation
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import java.lang.ref.WeakReference
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The factory's caller, in memory, for the tests and the example: flags, focus, orientation and
// a record of the diagnostic events with their tags.
internal class TestCaller {
    var featureFlags = FeatureFlags(recoverFullscreenDisplayEnabled = true)
    var nativeConfiguration = NativeConfiguration()
    /**
     * As a StateFlow, it replays its latest value to each new collector.
     */
    val focus = MutableStateFlow<FocusState>(FocusState.Unfocused)
    val events = mutableListOf<Pair<String, Map<String, String>>>()
    /**
     * Created and resumed once per TestCaller, so focus states and ads can refer to this same
     * instance.
     */
    val host: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    val factory = displayRecovererFactory(
        object : SessionRepository {
            // Returns the field at each call, so changing featureFlags takes effect at the next
            // factory call.
            override fun getFeatureFlags() = featureFlags
            override fun getNativeConfiguration() = nativeConfiguration
        },
        object : FocusRepository {
            override val focusState = focus
        },
        object : SendDiagnosticEvent {
            override fun invoke(event: String, tags: Map<String, String>, adObject: AdObject?) {
                events += event to tags
            }
        },
        RuntimeEnvironment.getApplication(),
        object : OrientationRepository {
            override fun getResumedActivityOrientation() = Orientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        },
    )

    fun focusHost() {
        focus.value = FocusState.Focused(WeakReference(host))
    }

    /**
     * Returns recovery_failure reasons in log order; an event without a reason tag maps to null.
     */
    fun failures() = events.filter { it.first == "native_show_display_recovery_failure" }.map { it.second["reason"] }

    // Calls handleExternalDestroy and, as the OS would, starts the display that the recovery asked for.
    suspend fun recover(scope: TestScope, recoverer: DisplayRecoverer): Pair<Boolean, Intent?> = with(scope) {
        val result = async { recoverer.handleExternalDestroy(sdkAlreadyDestroyed = false) }
        // Runs the recovery until it suspends, by which point it has had the chance to start the
        // display.
        runCurrent()
        // Null when nothing was launched; then no display is built and the result is whatever the
        // recovery returns.
        val intent = shadowOf(host).nextStartedActivity
        // Building the display posts DisplayReady, which the waiting recovery needs in order to
        // succeed.
        intent?.let { Robolectric.buildActivity(FullScreenWebViewDisplay::class.java, it).setup() }
        result.await() to intent
    }
}

// The host app's activity; its next failingStarts launches throw.
internal class HostActivity : Activity() {
    var failingStarts = 0

    override fun startActivity(intent: Intent) {
        // The check uses post-decrement: with failingStarts = 1 the first call sees 1 and throws,
        // and the next sees 0 and goes through. Later values below zero also let the launch
        // through.
        if (failingStarts-- > 0) throw ActivityNotFoundException()
        super.startActivity(intent)
    }
}
