/*
 * Checks the local TV screen under Robolectric. The screen loads the server's locations into a
 * spinner, preselects one and shows that location's feed. Choosing another location stores the new
 * index and starts a fresh instance of the screen, which shows the new feed while the old one
 * finishes. A second case destroys a screen before its locations arrive and checks that it never
 * builds an adapter or a feed. Each test runs between Tv.setUp and Tv.tearDown.
 */
package flipboard.activities

import flipboard.awaitMain
import android.widget.Spinner
import flipboard.app.R
import flipboard.tv.Tv
import flipboard.util.LocalTvManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** J23: local TV by location. */
@RunWith(RobolectricTestRunner::class)
class TvScreensTest {
    @Before
    fun setUp() = Tv.setUp()

    @After
    fun tearDown() = Tv.tearDown()

    @Test
    fun localTvListsTheServersLocationsAndItsFeedFollowsTheChoice() {
        val first = Robolectric.buildActivity(FlipboardLocalTvActivity::class.java).setup().get()
        val spinner = first.findViewById<Spinner>(R.id.local_tv_location_spinner)
        awaitMain { first.getCurrentItems().orEmpty().isNotEmpty() }
        assertEquals(listOf("San Francisco", "New York"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        // Index 1 is the second listed location, which is the one whose feed is read next.
        assertEquals(1, spinner.selectedItemPosition)
        assertEquals("New York evening news", first.getCurrentItems()!![0].title)

        // Calls the spinner's listener directly, as a user's choice would, to pick position 0.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, spinner.selectedView, 0, 0L)
        awaitMain { LocalTvManager.getSelectedIndex() == 0 }
        // The choice starts a new copy of the screen, and that started intent is what builds the
        // second instance.
        val relaunch = shadowOf(first).nextStartedActivity
        val second = Robolectric.buildActivity(FlipboardLocalTvActivity::class.java, relaunch).setup().get()
        awaitMain { second.getCurrentItems().orEmpty().isNotEmpty() }
        assertEquals("San Francisco evening news", second.getCurrentItems()!![0].title)
        // Lets 300 ms of main-looper time pass before checking that only the first screen is
        // finishing.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertTrue(first.isFinishing)
        assertFalse(second.isFinishing)
    }

    @Test
    fun localTvLeftBeforeItsLocationsArriveBuildsNoFeed() {
        // The screen is created and destroyed at once, so it is gone before its asynchronous
        // location load can finish.
        val left = Robolectric.buildActivity(FlipboardLocalTvActivity::class.java).create().destroy()
        // A live screen is waited on so the load has surely completed, and the idle then flushes
        // any late callbacks.
        val shown = Robolectric.buildActivity(FlipboardLocalTvActivity::class.java).setup().get()
        awaitMain { shown.getCurrentItems().orEmpty().isNotEmpty() }
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        // A null adapter and null items show that the result arriving after destroy was dropped
        // for that screen.
        assertNull(left.get().findViewById<Spinner>(R.id.local_tv_location_spinner).adapter)
        assertNull(left.get().getCurrentItems())
    }
}
