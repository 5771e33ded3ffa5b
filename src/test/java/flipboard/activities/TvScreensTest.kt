package flipboard.activities

import flipboard.awaitMain
import android.app.Activity
import android.view.View
import android.widget.Spinner
import androidx.viewpager2.widget.ViewPager2
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.tv.Tv
import flipboard.util.LocalTvManager
import flipboard.util.ThanksManager
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** J23 and J24: local TV by location, and the TV pitch on the first start with its subscription flow. */
@RunWith(RobolectricTestRunner::class)
class TvScreensTest {
    @Before
    fun setUp() = Tv.setUp()

    @After
    fun tearDown() {
        RxJavaPlugins.setComputationSchedulerHandler(null)
        Tv.tearDown()
    }

    @Test
    fun localTvListsTheServersLocationsAndItsFeedFollowsTheChoice() {
        val first = Robolectric.buildActivity(FlipboardLocalTvActivity::class.java).setup().get()
        val spinner = first.findViewById<Spinner>(R.id.local_tv_location_spinner)
        awaitMain { first.getCurrentItems().orEmpty().isNotEmpty() }
        assertEquals(listOf("San Francisco", "New York"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        assertEquals(1, spinner.selectedItemPosition)
        assertEquals("New York evening news", first.getCurrentItems()!![0].title)

        spinner.onItemSelectedListener!!.onItemSelected(spinner, spinner.selectedView, 0, 0L)
        awaitMain { LocalTvManager.getSelectedIndex() == 0 }
        val relaunch = shadowOf(first).nextStartedActivity
        val second = Robolectric.buildActivity(FlipboardLocalTvActivity::class.java, relaunch).setup().get()
        awaitMain { second.getCurrentItems().orEmpty().isNotEmpty() }
        assertEquals("San Francisco evening news", second.getCurrentItems()!![0].title)
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertTrue(first.isFinishing)
        assertFalse(second.isFinishing)
    }

    /** The activities that a start of the launcher opens, the one on top first. */
    private fun start() = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        .let { launch -> generateSequence { shadowOf(launch).nextStartedActivity }.toList() }

    @Test
    fun pitchOpensOnFirstStartPagesItselfUntilDraggedTryEndsUnpaidAndSkipFinishes() {
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val first = start()
        assertEquals(listOf(FlipboardTvPitchActivity::class.java.name, HomeCarouselActivity::class.java.name), first.map { it.component!!.className })
        assertEquals("only the first start", listOf(HomeCarouselActivity::class.java.name), start().map { it.component!!.className })
        val pitch = Robolectric.buildActivity(FlipboardTvPitchActivity::class.java, first[0]).setup().get()
        val pager = pitch.findViewById<ViewPager2>(R.id.flipboard_tv_pitch_pager)
        clock.advanceTimeBy(5, TimeUnit.SECONDS)
        awaitMain { pager.currentItem == 1 }
        pager.beginFakeDrag()
        pager.endFakeDrag()
        clock.advanceTimeBy(10, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
        assertEquals(1, pager.currentItem)

        pitch.findViewById<View>(R.id.flipboard_tv_pitch_try_button).performClick()
        val subscribe = shadowOf(pitch).nextStartedActivityForResult
        assertEquals("thanks", subscribe.intent.getStringExtra("service"))
        val billing = Robolectric.buildActivity(ServiceLoginActivity::class.java, subscribe.intent).setup().get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(billing).resultCode)
        shadowOf(pitch).receiveResult(subscribe.intent, Activity.RESULT_CANCELED, null)
        assertFalse(pitch.isFinishing)
        assertFalse(ThanksManager.hasThanksAccount())

        pitch.findViewById<View>(R.id.flipboard_tv_pitch_skip).performClick()
        assertTrue(pitch.isFinishing)
    }
}
