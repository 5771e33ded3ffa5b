package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.gui.board.HomeCarouselActivity

/** The launcher: opens the home screen and finishes. */
class LaunchActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(HomeCarouselActivity.createIntent(this, intent.getStringExtra(EXTRA_NAV_FROM) ?: "launcher", 0))
        finish()
    }

    companion object {
        private const val EXTRA_NAV_FROM = "extra_nav_from"

        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent =
            Intent(context, LaunchActivity::class.java).putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
