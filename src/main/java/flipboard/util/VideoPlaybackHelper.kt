/*
 * Decides whether feed videos may autoplay and how a video link should be played.
 * isAutoplayEnabled is read fresh on each access, so preference changes apply at once.
 * resolveVideoType checks its cases in a fixed order and the first match wins: YouTube, then
 * section media, then an allowed file extension, then an excluded host, and otherwise a webview.
 * Each resulting VideoType carries a short usageName string for reporting how the video was
 * played.
 */
package flipboard.util

import android.net.Uri
import flipboard.service.FlipboardManager

object VideoPlaybackHelper {
    /**
     * Limited content or data-saver mode turns autoplay off even when the preference is on; a
     * missing preference counts as on.
     */
    val isAutoplayEnabled: Boolean
        get() = FlipboardManager.instance.run { !contentPrefs.isLimited && !contentPrefs.isDataSaver && (prefs.getBoolean("pref_key_autoplay_video_in_feeds", true)) }

    fun resolveVideoType(videoUrl: String?, playerFactoryType: String?, sectionMedia: String?): VideoType {
        // A null URL returns INVALID before any parsing.
        val url = videoUrl ?: return VideoType.INVALID
        val uri = Uri.parse(url)
        val host = uri.host
        val path = uri.path
        return when {
            // A host such as m.youtube.com also matches, since only containment is checked; a
            // player factory type other than 1 or 2 falls back to the YouTube webview.
            playerFactoryType == "youtube" || host != null && host.contains("youtube.com") -> when (ItemActions.playerFactoryType()) {
                1 -> VideoType.YOUTUBE_APP
                2 -> VideoType.YOUTUBE_API
                else -> VideoType.YOUTUBE_WEBVIEW
            }
            // Any non-null section media forces native playback, whatever the URL looks like.
            sectionMedia != null -> {
                VideoType.NATIVE
            }
            // A null path matches nothing, and endsWith is case-sensitive, so an upper-case
            // extension falls through to the later cases.
            SectionLinkResolver.instance.allowedVideoFileExtensions.any { path != null && path.endsWith(it) } -> {
                // the path ends with an allowed video file extension, so play it natively
                VideoType.NATIVE
            }
            host != null && host.contains("publisher.example") -> {
                // links to the app's own site are not playable videos
                VideoType.INVALID
            }
            else -> {
                // just play it in a webview
                VideoType.WEBVIEW
            }
        }
    }

    enum class VideoType(val usageName: String) {
        NATIVE("watchview"),
        YOUTUBE_API("youtubeApi"),
        YOUTUBE_APP("youtubeApp"),
        YOUTUBE_WEBVIEW("youtubeWebview"),
        WEBVIEW("webview"),
        INVALID("invalid")
    }
}
