/*
 * A WebView subclass with no behaviour of its own; its companion holds a fixed, read-only set of
 * URI schemes.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The app's web view. */
class FLWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    companion object {
        /** Schemes that other apps open, not the web view. */
        val EXTERNAL_SCHEMES: Collection<String> = setOf("market", "tel", "sms", "geo")
    }
}
