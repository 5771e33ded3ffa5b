/*
 * Checks which player resolveVideoType picks from a link, a service and a type. The decision
 * depends on the file extensions that config.json allows. The test also calls openVideo with an
 * item whose link needs a web view, which starts an ACTION_VIEW intent, and with one whose link is
 * INVALID, which starts nothing.
 */
package flipboard.util

import android.app.Activity
import android.content.Intent
import flipboard.awaitMain
import flipboard.service.ConfigLoader
import flipboard.util.VideoPlaybackHelper.VideoType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J20: the player a video link opens in, by its kind. */
@RunWith(RobolectricTestRunner::class)
class VideoPlaybackHelperTest {
    @Test
    fun eachKindOfLinkGetsItsPlayer() {
        // The allowed extensions come from config.json, so the test waits until the list has
        // arrived.
        awaitMain { ConfigLoader.loadConfig().allowedVideoFileExtensions.isNotEmpty() }
        val cases = mapOf(
            "https://www.youtube.com/watch?v=x1" to VideoType.YOUTUBE_API,
            "https://cdn.example/clip.mp4" to VideoType.NATIVE,
            "https://cdn.example/live/index.m3u8" to VideoType.NATIVE,
            "https://cdn.example/clip.avi" to VideoType.WEBVIEW,
            "https://publisher.example/watch/1" to VideoType.INVALID)
        // The whole map is compared, so a failure shows every case side by side.
        assertEquals(cases, cases.mapValues { VideoPlaybackHelper.resolveVideoType(it.key, null, null) })
        // A "media" type makes a plain page NATIVE.
        assertEquals(VideoType.NATIVE, VideoPlaybackHelper.resolveVideoType("https://cdn.example/page", null, "media"))
        // A "youtube" service wins over an mp4 link.
        assertEquals(VideoType.YOUTUBE_API, VideoPlaybackHelper.resolveVideoType("https://cdn.example/clip.mp4", "youtube", "media"))
        assertEquals(VideoType.INVALID, VideoPlaybackHelper.resolveVideoType(null, null, null))

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val item = core.json.JsonUtils.fromJson("""{"id": "w", "type": "video", "sourceURL": "https://cdn.example/clip.avi"}""", flipboard.model.FeedItem::class.java)!!
        ItemActions.openVideo(host, "s", "w", item, null, "feed", false, false, null)
        // The avi link resolves to WEBVIEW, and that opens as an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(host).nextStartedActivity.action)
        val own = core.json.JsonUtils.fromJson("""{"id": "o", "type": "video", "sourceURL": "https://publisher.example/watch/1"}""", flipboard.model.FeedItem::class.java)!!
        ItemActions.openVideo(host, "s", "o", own, null, "feed", false, false, null)
        // This link resolves to INVALID, so nothing is started.
        assertNull(shadowOf(host).nextStartedActivity)
    }
}
