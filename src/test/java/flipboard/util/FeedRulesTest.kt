/*
 * Checks three rules behind the feed's cards. Video autoplay follows the preference, an unmetered
 * network and Data Saver. Topic titles get a '#' prefix with its own span. A full-bleed image
 * needs a safe still image close to the page's 1080 by 1620 shape.
 */
package flipboard.util

import android.net.ConnectivityManager
import android.text.Spanned
import com.google.gson.Gson
import core.section.autoplayPreference
import core.section.onWifi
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
        // The preference alone is not enough, because the default network does not count until
        // onWifi.
        autoplayPreference(true)
        assertFalse(VideoPlaybackHelper.isAutoplayEnabled)
        onWifi()
        assertTrue(VideoPlaybackHelper.isAutoplayEnabled)
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        // RESTRICT_BACKGROUND_STATUS_ENABLED means Data Saver is on, and that stops autoplay even
        // on Wi-Fi.
        connectivity.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        assertFalse(VideoPlaybackHelper.isAutoplayEnabled)
        connectivity.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED)
        autoplayPreference(false)
        assertFalse(VideoPlaybackHelper.isAutoplayEnabled)
        autoplayPreference(true)
    }

    @Test
    fun topicTitlesGetAHashWithItsOwnStyle() {
        val title = "Science".toFormattedTopicTitle() as Spanned
        assertEquals("#Science", title.toString())
        // Exactly one ScaledTextSpan is expected, and it ends at 1, so it covers only the '#'.
        assertEquals(1, title.getSpanEnd(title.getSpans(0, title.length, ScaledTextSpan::class.java).single()))
        // Recommended titles get the '#' too, and the letters keep their case.
        assertEquals("#SPACE", "SPACE".toRecommendedItemFormattedTitle().toString())
    }

    @Test
    fun fullBleedNeedsASafeStillImageCloseToThePagesShape() {
        // Each case builds an item with the given nsfw flag and an image of the given size,
        // checked against a 1080 by 1620 page, a 2:3 shape.
        fun fits(url: String?, width: Int, height: Int, nsfw: Int = 0) = FullBleedChecker.canShowFullBleed(
            Gson().fromJson("{\"id\": \"a\", \"nsfw\": $nsfw}", FeedItem::class.java).toValidItem()!!, ValidImage.create(url, width, height), 1080, 1620)
        // 1200 by 1800 is also 2:3 and at least as large as the page, and a jpg, so it fits.
        assertTrue(fits("https://img.example/a.jpg", 1200, 1800))
        assertFalse(fits("https://img.example/a.jpg", 1200, 1800, nsfw = 1))
        assertFalse(fits(null, 1200, 1800))
        // A gif is not a still image.
        assertFalse(fits("https://img.example/a.gif", 1200, 1800))
        // 300 by 450 has the right shape but is smaller than the page.
        assertFalse(fits("https://img.example/s.jpg", 300, 450))
        // 1800 by 600 is 3:1, far from 2:3.
        assertFalse(fits("https://img.example/w.jpg", 1800, 600))
    }
}
