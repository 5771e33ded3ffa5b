/*
 * Creates a YouTube player fragment that starts initialising as soon as it is made.
 */
package flipboard.util

import android.app.Activity
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment

/** Makes the YouTube player fragment that the YouTube screen hosts. */
object PlayerFragmentFactory {
    @JvmField
    val log = Logger.getOrCreate("youtube")

    /** Initialised with the app's developer key and [activity] as its listener. */
    @JvmStatic
    fun createPlayerFragment(activity: Activity) = YouTubePlayerSupportFragment().apply {
        // The cast requires the activity to implement YouTubePlayer.OnInitializedListener; any
        // other activity throws ClassCastException here.
        initialize("YOUR_YOUTUBE_API_KEY", activity as YouTubePlayer.OnInitializedListener)
    }
}
