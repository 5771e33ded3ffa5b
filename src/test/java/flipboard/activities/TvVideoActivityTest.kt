/*
 * Drives the TV video screens end to end: a video card opened from a feed, playback, the list of
 * more videos, fullscreen orientation, next and previous, the up-next countdown, and the YouTube
 * path. The featured helper loads the config and fetches the four-item section that every test
 * reads its items from. The countdown test replaces RxJava's computation scheduler with a
 * TestScheduler so that time moves only when advanced by hand. It resets the plugins in finally,
 * so later tests get the real schedulers.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.PlayerView
import core.section.FeedScreen
import core.section.onWifi
import flipboard.awaitMain
import flipboard.gui.section.item.VideoItemView
import flipboard.app.R
import flipboard.gui.TvPlayerControlView
import flipboard.model.FeedItem
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.toolbox.usage.UsageEvent.PlaybackStartMethodData
import flipboard.util.ItemActions
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** J17 and J19: a video item opens the TV player (or the YouTube player, which shows its error here), with more videos, next/previous and up next. */
@RunWith(RobolectricTestRunner::class)
class TvVideoActivityTest {
    @Test
    fun videoPlaysWithMoreVideosAndMovesToNextAndPrevious() {
        featured()
        onWifi()
        val feed = FeedScreen.open("tv/featured")
        // Scans every adapter position for the first card that is a VideoItemView; first throws if
        // the feed has none.
        val card = (0 until feed.list.adapter!!.itemCount).map { feed.card(it) }.first { it is VideoItemView }
        card.performClick()
        val intent = shadowOf(feed.activity).nextStartedActivity
        assertEquals(TvVideoActivity::class.java.name, intent.component!!.className)
        // The accelerometer is added before the activity is built so the screen can register its
        // orientation listener, which is counted near the end of the test.
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val controller = Robolectric.buildActivity(TvVideoActivity::class.java, intent).setup()
        val activity = controller.get()
        val player = activity.findViewById<PlayerView>(R.id.tv_video_player_view)
        // Waits only until the player is set to play when ready, not for any frame to render.
        awaitMain { player.player?.playWhenReady == true }
        assertEquals("/v1/media/clip.mp4", player.player!!.currentMediaItem!!.localConfiguration!!.uri.path)
        assertEquals("Morning over the harbour", activity.findViewById<TextView>(R.id.tv_video_title_fullscreen).text)

        // The more-videos list is the container's first child. Laying it out at 1000 by 2000 makes
        // the RecyclerView create its rows so their texts can be read.
        val list = activity.findViewById<android.view.ViewGroup>(R.id.feed_container).getChildAt(0) as RecyclerView
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // A header row comes first, followed by the section's other video titles.
        assertEquals(listOf("More videos from Featured Videos", "How glass is blown", "A city bike tour"),
            (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })

        val controls = activity.findViewById<TvPlayerControlView>(R.id.tv_video_player_controller)
        // The controls are shown so that their fullscreen, next and previous buttons can be
        // clicked.
        controls.show()
        activity.findViewById<android.view.View>(R.id.tv_player_fullscreen).performClick()
        assertEquals("a landscape video locks to landscape", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // Next starts an intent carrying the next item's id, here "tv-2".
        activity.findViewById<android.view.View>(R.id.tv_player_next).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("tv-2", next.getStringExtra("feed_item_id"))
        // newIntent hands the intent to the same activity rather than building a new one, so the
        // title must update in place.
        controller.newIntent(next)
        assertEquals("How glass is blown", activity.findViewById<TextView>(R.id.tv_video_title_fullscreen).text)
        controls.show()
        activity.findViewById<android.view.View>(R.id.tv_player_previous).performClick()
        assertEquals("tv-1", shadowOf(activity).nextStartedActivity.getStringExtra("feed_item_id"))
        // After fullscreen and a next, there is still exactly one listener, so changing items does
        // not register a second one.
        assertEquals(1, sensors.listeners.size)
        // The full pause, stop and destroy order runs, and after it no sensor listener may remain.
        controller.pause().stop().destroy()
        assertTrue("the screen's orientation listener is let go", sensors.listeners.isEmpty())
    }

    @Test
    fun upNextCountsDownAndStartsTheNextUnlessCancelled() {
        val scheduler = TestScheduler()
        // Computation-scheduler timers now run on the test scheduler, so the countdown only moves
        // on advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        try {
            val section = featured()
            // Starts from a bare video URL with no feed item, so navigation comes only from the
            // controller set below.
            val activity = Robolectric.buildActivity(TvVideoActivity::class.java, Intent().putExtra("video_url", "http://v.example/a.mp4")
                .putExtra("flipboard_nav_from", "feed")).setup().get()
            val controls = activity.findViewById<TvPlayerControlView>(R.id.tv_video_player_controller)
            val started = mutableListOf<PlaybackStartMethodData>()
            // Position and duration are both 9000 ms, which puts playback at its end. hasNext is
            // true and the next item is the section's second one, whose title the up-next view
            // shows. startNext records how each start was triggered.
            controls.mediaPlayerController = object : TvPlayerControlView.MediaPlayerController {
                override fun isFullscreen() = false
                override fun hasPrevious() = false
                override fun hasNext() = true
                override fun hasNavigation() = true
                override fun getNextItem(): FeedItem = section.items[1]
                override fun getCurrentPosition() = 9000L
                override fun getDuration() = 9000L
                override fun enterFullscreen() {}
                override fun exitFullscreen() {}
                override fun startPrevious(method: PlaybackStartMethodData) {}
                override fun startNext(method: PlaybackStartMethodData) { started += method }
            }
            controls.show()
            assertEquals("How glass is blown", activity.findViewById<TextView>(R.id.tv_player_auto_next_video_title).text)
            // Advancing 6 s runs past the countdown. The main looper is then idled so the work
            // handed to the main thread runs and calls startNext.
            scheduler.advanceTimeBy(6, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(PlaybackStartMethodData.auto_next_countdown), started)

            controls.show()
            activity.findViewById<android.view.View>(R.id.tv_player_auto_next_cancel).performClick()
            // After the cancel tap, the same 6 s starts nothing, so the recorded list stays at
            // one.
            scheduler.advanceTimeBy(6, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, started.size)

            // Next, tapped after the cancel, and then Auto-next each start a video whose end counts down again.
            activity.findViewById<android.view.View>(R.id.tv_player_next).performClick()
            controls.show()
            // The group is visible again after a manual next, so a cancel only holds for the video
            // it was made on.
            assertEquals(android.view.View.VISIBLE, activity.findViewById<android.view.View>(R.id.tv_player_auto_next_group).visibility)
            activity.findViewById<android.view.View>(R.id.tv_player_auto_next_button).performClick()
            controls.show()
            assertEquals(android.view.View.VISIBLE, activity.findViewById<android.view.View>(R.id.tv_player_auto_next_group).visibility)
            // The methods are recorded in start order: countdown, manual next, then the up-next
            // button.
            assertEquals(listOf(PlaybackStartMethodData.auto_next_countdown, PlaybackStartMethodData.manual_next, PlaybackStartMethodData.auto_next_click), started)
        } finally {
            // Runs even when an assertion fails, so the TestScheduler never leaks into other
            // tests.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun youTubeItemOpensTheYouTubePlayerWithItsIdAndInitialisesIt() {
        val section = featured()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ItemActions.openVideo(host, section.remoteId, "tv-4", section.items[3], null, "feed", false, true, null)
        val intent = shadowOf(host).nextStartedActivity
        // The class is compared by name string.
        assertEquals("flipboard.activities.YouTubePlayerActivity", intent.component!!.className)
        // The extras carry the id exactly as the item gives it, with its query part, along with
        // the section id and the item id.
        assertEquals(listOf("abc123XYZ?t=10", "tv/featured", "tv-4"), listOf("youtube_video_id", "sid", "extra_current_item").map { intent.getStringExtra(it) })
        val player = Robolectric.buildActivity(YouTubePlayerActivity::class.java, intent).setup().get()
        // The activity's private videoId is read by reflection, and it holds the id with the
        // "?t=10" part cut off.
        assertEquals("abc123XYZ", YouTubePlayerActivity::class.java.getDeclaredField("videoId").apply { isAccessible = true }.get(player))
        // The player is initialised with the screen as its listener; the stand-in reports no player service.
        assertEquals("Could not play the video: SERVICE_MISSING", ShadowToast.getTextOfLatestToast())
    }

    companion object {
        /** The section of video items on the server replacement, fetched, with the config loaded. */
        fun featured(): Section {
            // The config is loaded first, waiting until its allowed video file extensions are
            // non-empty, and only then is the section fetched.
            awaitMain { ConfigLoader.loadConfig().allowedVideoFileExtensions.isNotEmpty() }
            val section = FlipboardManager.instance.user.findOrCreateSection("tv/featured", null, null, "flipboard", null, false)
            // Fetches only when empty, so a section the user already holds from an earlier call is
            // reused rather than fetched again.
            if (section.items.isEmpty()) SectionFetcher.fetchNew(section, false, 0)
            // Waits for exactly four items, the count that the tests' items[1] and items[3] rely
            // on.
            awaitMain { section.items.size == 4 }
            return section
        }
    }
}
