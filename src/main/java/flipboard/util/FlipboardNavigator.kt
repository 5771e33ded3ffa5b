package flipboard.util

import android.content.Context
import flipboard.activities.GenericFragmentActivity

/** Opens the app's screens for links. */
object FlipboardNavigator {
    /** Opens [url] in the in-app web page; nothing happens without a URL. */
    fun openUrl(context: Context, title: String?, url: String?, navFrom: String) {
        context.startActivity(GenericFragmentActivity.createIntent(context, title ?: "", GenericFragmentActivity.FRAGMENT_TYPE_WEB_PAGE, navFrom)
            .putExtra("extra_url", url ?: return))
    }
}
