package flipboard.util

import android.app.Activity
import com.google.android.youtube.player.YouTubePlayerSupportFragment

/** Makes the YouTube player fragment that the YouTube screen hosts. */
object PlayerFragmentFactory {
    @JvmField
    val log = Logger.getOrCreate("youtube")

    @JvmStatic
    fun createPlayerFragment(activity: Activity) = YouTubePlayerSupportFragment()
}
