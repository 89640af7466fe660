/*
 * Prints two recoveries instead of asserting them, each followed by the diagnostic events and tags
 * it logged. In the first, the ad's activity is the focused host. In the second, the host never
 * gains focus. Each opportunity gets its own TestCaller, so the two logs stay apart.
 */
package com.unity3d.ads.adplayer

import com.unity3d.ads.core.data.model.AdObject
import java.lang.ref.WeakReference
import kotlinx.coroutines.test.runTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Run with: mvn -B -q test -Dtest=DisplayRecoveryExample
@RunWith(RobolectricTestRunner::class)
class DisplayRecoveryExample {
    @Test
    fun run() = runTest {
        val caller = TestCaller()
        val recoverer = caller.factory(
            "opportunity-1", AdObject(WeakReference(caller.host)), AndroidShowOptions(mapOf("muted" to true)), backgroundScope,
        )!!
        caller.focusHost()
        // recover also builds the display the recovery launched, so this one can confirm.
        println("opportunity-1 recovered: ${caller.recover(this, recoverer).first}")
        caller.events.forEach { println("  $it") }

        // A second opportunity whose host never gains focus.
        val unfocused = TestCaller()
        val second = unfocused.factory("opportunity-2", null, AndroidShowOptions(), backgroundScope)!!
        // Called directly, this returns false once the wait for foreground times out.
        println("opportunity-2 recovered: ${second.handleExternalDestroy(sdkAlreadyDestroyed = false)}")
        unfocused.events.forEach { println("  $it") }
    }
}
