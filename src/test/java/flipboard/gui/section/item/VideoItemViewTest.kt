package flipboard.gui.section.item

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import com.google.android.exoplayer2.ui.PlayerView
import core.section.FeedScreen
import flipboard.app.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** J4: a feed's video card plays inline when autoplay is allowed, and on a tap when it is not. */
@RunWith(RobolectricTestRunner::class)
class VideoItemViewTest {
    @Test
    fun videoPlaysInlineWithAutoplayAndOnTapWithout() {
        onWifi()
        autoplayPreference(true)
        val screen = FeedScreen.open("auth/flipboard/coverstories")
        val card = screen.card(4) as VideoItemView
        val playerView = card.findViewById<PlayerView>(R.id.video_player_view)
        FeedScreen.await { playerView.player?.playWhenReady == true }
        assertEquals("/v1/media/clip.mp4", playerView.player!!.currentMediaItem!!.localConfiguration!!.uri.path)

        screen.controller.pause()
        assertNull(playerView.player)
        autoplayPreference(false)
        screen.controller.resume()
        FeedScreen.await { playerView.player != null }
        assertFalse(playerView.player!!.playWhenReady)
        val overlay = card.findViewById<View>(R.id.video_cell_exo_click_overlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        overlay.performClick()
        assertTrue(playerView.player!!.playWhenReady)
        autoplayPreference(true)
    }

    companion object {
        /** The settings' "autoplay videos in feeds" (its preferences outlive a test). */
        fun autoplayPreference(on: Boolean) = FlipboardManager.instance.prefs.edit().putBoolean("pref_key_autoplay_video_in_feeds", on).commit()

        /** Autoplay is allowed on an unmetered network only. */
        fun onWifi() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }
}
