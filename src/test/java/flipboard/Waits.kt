/*
 * Each round advances the looper clock by 20 ms and then sleeps 20 ms of real time, so 500 rounds
 * give the 20 s; a last check then fails with "timed out".
 */
@file:JvmName("Waits")

package flipboard

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper, its clock too, until [condition] holds (the server replacement answers on other threads), for up to 20 s. */
fun awaitMain(condition: () -> Boolean) {
    for (i in 0 until 500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(20)
    }
    assertTrue("timed out", condition())
}
