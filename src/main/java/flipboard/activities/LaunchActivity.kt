/*
 * Sends a launch to the home screen and closes itself. On the first start after the server config
 * has loaded, it also shows the TV pitch on top of the home screen.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.ConfigLoader
import flipboard.service.SettingsPreferences.noBackupPrefs
import flipboard.util.ThanksManager

/** The launcher: opens the home screen (with the TV pitch over it on the app's first start that has its config) and finishes. */
class LaunchActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started before the pitch so the pitch opens above the home screen; with no nav source,
        // the launch counts as "launcher".
        startActivity(HomeCarouselActivity.createIntent(this, intent.getStringExtra(EXTRA_NAV_FROM) ?: "launcher", 0))
        // The app's first start that has the server's config offers TV over the home screen.
        if (!noBackupPrefs.getBoolean("pref_first_launch_done", false) && ConfigLoader.isLoaded) {
            // Marked done only when the pitch is offered, so starts without config do not use up
            // the one-time offer.
            noBackupPrefs.edit().putBoolean("pref_first_launch_done", true).apply()
            ThanksManager.showTvPitchIfNeeded(this)
        }
        finish()
    }

    companion object {
        private const val EXTRA_NAV_FROM = "extra_nav_from"

        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent =
            Intent(context, LaunchActivity::class.java).putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
