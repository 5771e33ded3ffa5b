/*
 * Routes item taps to screens. Items open on the detail screen through FlipboardNavigator, and ad
 * videos go to any app that plays video. Item videos are classified by VideoPlaybackHelper, which
 * chooses the TV player, the YouTube player activity (started by class name) or the link itself.
 */
package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import core.util.ViewUtils
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.activities.TvVideoActivity

/** Opens items: their page, or their video in the player that suits it. */
object ItemActions {
    /** The YouTube player to use: 1 the YouTube app, 2 the YouTube API. */
    fun playerFactoryType(): Int = 2

    /** Opens the item on its detail screen. */
    fun openItem(context: Context, section: Section, item: FeedItem, navFrom: String) =
        FlipboardNavigator.openItemDetail(context, section, item, navFrom, false, false, null)

    /** Plays an ad's video file. */
    fun openAdVideo(activity: Activity?, url: String?, metricValues: Ad.MetricValues?, isPortrait: Boolean, section: Section) {
        // Starts an implicit VIEW intent with a video MIME type; nothing happens without an
        // activity or a URL.
        if (activity != null && url != null) activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"))
    }

    /** Opens the item's video in the player that [VideoPlaybackHelper] picks for its link: the TV player, the YouTube player or the link's page. */
    fun openVideo(activity: Activity?, sectionId: String?, itemId: String?, item: FeedItem, url: String?, navFrom: String, fromDeepLink: Boolean,
            logUsage: Boolean = false, startMethod: String? = null) {
        activity ?: return
        // Prefers the item's own video URL, then the URL passed in; with neither, nothing opens.
        val videoUrl = item.getVideoUrl() ?: url ?: return
        when (VideoPlaybackHelper.resolveVideoType(videoUrl, null, null)) {
            VideoPlaybackHelper.VideoType.NATIVE -> TvVideoActivity.start(activity, videoUrl, navFrom, sectionId, itemId, fromDeepLink, startMethod)
            // The video id is the v query parameter, or else the text after the last slash: a
            // "?v=abc" query gives abc, and a path ending in "/abc" gives abc.
            VideoPlaybackHelper.VideoType.YOUTUBE_API -> activity.startActivity(Intent().setClassName(activity, "flipboard.activities.YouTubePlayerActivity")
                .putExtra("sid", sectionId).putExtra("extra_current_item", itemId).putExtra("flipboard_nav_from", navFrom).putExtra("log_usage", logUsage)
                .putExtra("youtube_video_id", Uri.parse(videoUrl).getQueryParameter("v") ?: videoUrl.substringAfterLast('/')))
            // An invalid type opens the URL passed in rather than the resolved video URL, and does
            // nothing when that URL is null. Any other type opens videoUrl in whatever app handles
            // it.
            VideoPlaybackHelper.VideoType.INVALID -> url?.let { ViewUtils.openUri(activity, Uri.parse(it)) }
            else -> ViewUtils.openUri(activity, Uri.parse(videoUrl))
        }
    }
}
