/*
 * Lists the video playback modes, each pairing a stored key string with the string resource used
 * as its display name.
 */
package flipboard.preference

import flipboard.app.R

enum class VideoPlaybackMode(val key: String, val displayNameResId: Int) {
    ENABLED("enabled", R.string.video_playback_mode_enabled),
    ON_DEMAND_VIDEO_ONLY("ondemand_video_only", R.string.video_playback_mode_ondemand_video_only), ON_DEMAND("ondemand", R.string.video_playback_mode_ondemand), DISABLED("disabled", R.string.video_playback_mode_disabled)
}
