package flipboard.gui.board

import android.content.Context
import android.content.Intent
import flipboard.activities.FlipboardActivity

/** The home screen with its bottom tabs, opened at the tab [index] names. */
class HomeCarouselActivity : FlipboardActivity() {
    sealed class index {
        class FlipboardTv : index()
    }

    companion object {
        fun createIntent(context: Context, navFrom: String, index: index): Intent =
            Intent(context, HomeCarouselActivity::class.java).putExtra("extra_nav_from", navFrom)
                .putExtra("extra_page", index.javaClass.simpleName)
    }
}
