package flipboard.util

import android.net.ConnectivityManager
import android.text.Spanned
import com.google.gson.Gson
import flipboard.gui.section.item.VideoItemViewTest
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.toValidItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules under the feed's cards: when videos autoplay, how topic titles look, when an image fills the card. */
@RunWith(RobolectricTestRunner::class)
class FeedRulesTest {
    @Test
    fun autoplayNeedsUnmeteredNetworkNoDataSaverAndThePreference() {
        VideoItemViewTest.autoplayPreference(true)
        assertFalse(VideoPlaybackHelper.isAutoplayEnabled)
        VideoItemViewTest.onWifi()
        assertTrue(VideoPlaybackHelper.isAutoplayEnabled)
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        connectivity.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        assertFalse(VideoPlaybackHelper.isAutoplayEnabled)
        connectivity.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED)
        VideoItemViewTest.autoplayPreference(false)
        assertFalse(VideoPlaybackHelper.isAutoplayEnabled)
        VideoItemViewTest.autoplayPreference(true)
    }

    @Test
    fun topicTitlesGetAHashWithItsOwnStyle() {
        val title = "Science".toFormattedTopicTitle() as Spanned
        assertEquals("#Science", title.toString())
        assertEquals(1, title.getSpanEnd(title.getSpans(0, title.length, ScaledTextSpan::class.java).single()))
        assertEquals("#SPACE", "SPACE".toRecommendedItemFormattedTitle().toString())
    }

    @Test
    fun fullBleedNeedsASafeStillImageCloseToThePagesShape() {
        fun item(json: String) = Gson().fromJson("{\"id\": \"a\"$json}", FeedItem::class.java).toValidItem()!!
        val portrait = ValidImage.create("https://img.example/a.jpg", 1200, 1800)
        assertTrue(FullBleedChecker.canShowFullBleed(item(""), portrait, 1080, 1620))
        assertFalse(FullBleedChecker.canShowFullBleed(item(", \"nsfw\": 1"), portrait, 1080, 1620))
        assertFalse(FullBleedChecker.canShowFullBleed(item(""), null, 1080, 1620))
        assertFalse(FullBleedChecker.canShowFullBleed(item(""), ValidImage.create("https://img.example/a.gif", 1200, 1800), 1080, 1620))
        assertFalse(FullBleedChecker.canShowFullBleed(item(""), ValidImage.create("https://img.example/s.jpg", 300, 450), 1080, 1620))
        assertFalse(FullBleedChecker.canShowFullBleed(item(""), ValidImage.create("https://img.example/w.jpg", 1800, 600), 1080, 1620))
    }
}
