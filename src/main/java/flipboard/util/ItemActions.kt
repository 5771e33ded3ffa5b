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

    fun openItem(context: Context, section: Section, item: FeedItem, navFrom: String) {
        (item.sourceURL ?: item.articleUrl)?.let { ViewUtils.openUri(context, Uri.parse(it)) }
    }

    /** Plays the item's video: a file in a video player, other links on their page. */
    fun openVideo(activity: Activity?, sectionId: String, itemId: String, item: FeedItem, articleUrl: String?, navFrom: String, fromAutoPlay: Boolean) {
        activity ?: return
        val url = item.getVideoUrl() ?: articleUrl ?: return
        when (VideoPlaybackHelper.resolveVideoType(url, null, null)) {
            VideoPlaybackHelper.VideoType.NATIVE -> activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"))
            VideoPlaybackHelper.VideoType.INVALID -> articleUrl?.let { ViewUtils.openUri(activity, Uri.parse(it)) }
            else -> ViewUtils.openUri(activity, Uri.parse(url))
        }
    }

    /** Plays an ad's video file. */
    fun openAdVideo(activity: Activity?, url: String?, metricValues: Ad.MetricValues?, isPortrait: Boolean, section: Section) {
        if (activity != null && url != null) activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"))
    }

    /** Opens the item's video in the player that [VideoPlaybackHelper] picks for its link: the TV player, the YouTube player or the link's page. */
    fun openVideo(activity: Activity, sectionId: String?, itemId: String?, item: FeedItem, url: String?, navFrom: String, fromDeepLink: Boolean, logUsage: Boolean, startMethod: String?) {
        val videoUrl = item.getVideoUrl() ?: url ?: return
        when (VideoPlaybackHelper.resolveVideoType(videoUrl, null, null)) {
            VideoPlaybackHelper.VideoType.NATIVE -> TvVideoActivity.start(activity, videoUrl, navFrom, sectionId, itemId, fromDeepLink, startMethod)
            VideoPlaybackHelper.VideoType.YOUTUBE_API -> activity.startActivity(Intent().setClassName(activity, "flipboard.activities.YouTubePlayerActivity")
                .putExtra("sid", sectionId).putExtra("extra_current_item", itemId).putExtra("flipboard_nav_from", navFrom).putExtra("log_usage", logUsage)
                .putExtra("youtube_video_id", Uri.parse(videoUrl).getQueryParameter("v") ?: videoUrl.substringAfterLast('/')))
            VideoPlaybackHelper.VideoType.INVALID -> Unit
            else -> ViewUtils.openUri(activity, Uri.parse(videoUrl))
        }
    }

    fun openItem(activity: Activity, sectionId: String?, itemId: String?, item: FeedItem, url: String?, navFrom: String, fromDeepLink: Boolean, logUsage: Boolean, startMethod: String?) =
        openVideo(activity, sectionId, itemId, item, url, navFrom, fromDeepLink, logUsage, startMethod)
}
