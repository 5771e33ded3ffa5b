package flipboard.util

import android.content.Context
import flipboard.activities.GenericFragmentActivity

/** Opens the app's screens. */
object FlipboardNavigator {
    /** Opens [url] as a web page inside the app, under [title]. */
    @JvmStatic
    fun openUrl(context: Context, title: String?, url: String?, navFrom: String) {
        context.startActivity(GenericFragmentActivity.createIntent(context, title ?: "", GenericFragmentActivity.FRAGMENT_TYPE_WEB_PAGE, navFrom).putExtra("extra_url", url))
    }
}
