/*
 * Tests pre-roll ad loading for TV videos through PrerollVideoAds. load() subscribes to
 * tryToLoadAd, waits until the stream ends, and returns the ads loader, or null when nothing was
 * emitted. Ad events are faked with a reflection proxy. PrerollVideoAds keeps pacing state across
 * calls, so each test first reports a LOADED event and a video change before it loads. VideoRoutes
 * records every ad request, which lets the tests count requests and check that none were made.
 */
package flipboard.service

import android.app.Activity
import android.net.Uri
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.ui.PlayerView
import core.section.onWifi
import flipboard.activities.TvVideoActivity
import flipboard.app.R
import flipboard.awaitMain
import flipboard.activities.TvVideoActivityTest.Companion.featured
import flipboard.util.ItemActions
import flipboard.util.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import replacement.VideoRoutes

/** J18: a pre-roll ad request for a TV video, built with the targeting keys; none for subscribers; paced and capped; then the video plays. */
@RunWith(RobolectricTestRunner::class)
class PrerollVideoAdsTest {
    private val listener = AdEvent.AdEventListener {}

    /**
     * doFinally ends the wait on completion and on error alike. The error handler swallows
     * failures, so a failed request shows up as a null loader.
     */
    private fun load(activity: Activity, section: Section): ImaAdsLoader? {
        var loader: ImaAdsLoader? = null
        var done = false
        PrerollVideoAds.tryToLoadAd(activity, section.remoteId, section.items[0], listener)
            .doFinally { done = true }.subscribe({ loader = it }, {}, {})
        awaitMain { done }
        return loader
    }

    /**
     * A dynamic proxy implements AdEvent by answering only getType; every other method returns
     * null. These fake events therefore carry nothing but their type.
     */
    private fun event(type: AdEvent.AdEventType) = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AdEvent::class.java)) { _, m, _ ->
        when (m.name) { "getType" -> type; else -> null }
    } as AdEvent

    @Test
    fun adRequestCarriesTargetingKeysAndIsPacedAndSkippedForSubscribers() {
        val section = featured()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PrerollVideoAds.onAdEvent(event(AdEvent.AdEventType.LOADED), true)
        PrerollVideoAds.onVideoChanged()
        VideoRoutes.adRequests.clear()
        val tag = load(activity, section)!!.adTagUri
        assertEquals(listOf("tv/featured preroll"), VideoRoutes.adRequests)
        assertEquals("ads.service.example", tag.host)
        // cust_params is split on "&" and then on the first "=", so each targeting key maps to its
        // raw value.
        val keys = tag.getQueryParameter("cust_params")!!.split("&").associate { it.substringBefore('=') to it.substringAfter('=') }
        assertEquals(mapOf("publisher_id" to "coastcam", "video_duration" to "xs", "section_id" to "tv/featured", "FLCPM" to "250",
            "flint_bidder" to "house", "flint_ad_id" to "ad-7", "vastCDNKey" to "cdn-3", "topics" to "travel,sea"), keys)

        // A STARTED event reported with false counts as an ad shown for the current video. A load
        // inside the pacing window then yields no loader.
        PrerollVideoAds.onAdEvent(event(AdEvent.AdEventType.STARTED), false)
        assertNull("an ad was shown less than the configured 300 s ago", load(activity, section))

        PrerollVideoAds.onAdEvent(event(AdEvent.AdEventType.STARTED), true)
        PrerollVideoAds.onVideoChanged()
        assertTrue("a video changed during its ad gets the next ad", load(activity, section) != null)

        // A subscription level of "all" must suppress both the loader and the ad request itself.
        // The finally block restores "none", so later tests still see ads.
        FlipboardManager.instance.user.setAccount(Account("thanks", subscriptionLevel = "all"))
        try {
            VideoRoutes.adRequests.clear()
            assertNull(load(activity, section))
            assertEquals(emptyList<String>(), VideoRoutes.adRequests)
        } finally {
            FlipboardManager.instance.user.setAccount(Account("thanks", subscriptionLevel = "none"))
        }
    }

    @Test
    fun videoStartsAfterThePrerollWithItsLoggerOn() {
        val section = featured()
        onWifi()
        val logger = Logger.getOrCreate("ima_video_helper")
        logger.setEnabled(true)
        try {
            PrerollVideoAds.onAdEvent(event(AdEvent.AdEventType.LOADED), true)
            VideoRoutes.adRequests.clear()
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            ItemActions.openVideo(host, section.remoteId, "tv-1", section.items[0], null, "feed", false)
            val video = Robolectric.buildActivity(TvVideoActivity::class.java, shadowOf(host).nextStartedActivity).setup()
            val player = video.get().findViewById<PlayerView>(R.id.tv_video_player_view)
            // Waits until the player is set to play, then checks that exactly one pre-roll request
            // was made on the way there.
            awaitMain { player.player?.playWhenReady == true }
            assertEquals(listOf("tv/featured preroll"), VideoRoutes.adRequests)
            // The activity is torn down while the logger is still enabled, so any logging done
            // during teardown also runs.
            video.pause().stop().destroy()
        } finally {
            logger.setEnabled(false)
        }
    }

    @Test
    fun sectionWithoutAdsFallsBackToTheTagWithoutBidKeys() {
        val section = featured()
        PrerollVideoAds.onAdEvent(event(AdEvent.AdEventType.LOADED), true)
        PrerollVideoAds.onVideoChanged()
        // A section id with no configured ads gets a tag that keeps only the duration and section
        // keys, without the bid keys.
        val other = Section("tv/other", null, null, "flipboard", null, false).apply { items += section.items[1] }
        val tag = load(Robolectric.buildActivity(Activity::class.java).setup().get(), other)!!.adTagUri
        assertEquals("video_duration=m&section_id=tv/other", tag.getQueryParameter("cust_params"))
    }
}
