package flipboard

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds (the server replacement answers on other threads), for up to 6 s. */
fun awaitMain(condition: () -> Boolean) {
    for (i in 0 until 300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    assertTrue("timed out", condition())
}
