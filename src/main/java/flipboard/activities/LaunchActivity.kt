package flipboard.activities

import android.content.Context
import android.content.Intent

/** The launcher, which opens the app's home screen. */
class LaunchActivity : FlipboardActivity() {
    companion object {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent = Intent(context, LaunchActivity::class.java).putExtra("extra_nav_from", navFrom)
    }
}
