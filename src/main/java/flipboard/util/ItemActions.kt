package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import core.util.ViewUtils
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section

/** Opens items: their page, or their video in the player that suits it. */
object ItemActions {
    /** The YouTube player to use: 1 the YouTube app, 2 the YouTube API. */
    fun playerFactoryType(): Int = 2

    /** Opens the item on its detail screen. */
    fun openItem(context: Context, section: Section, item: FeedItem, navFrom: String) =
        FlipboardNavigator.openItemDetail(context, section, item, navFrom, false, false, null)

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
}
