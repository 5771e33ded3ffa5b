package flipboard.util

import android.text.TextUtils
import flipboard.model.ReaderDocument

/** Reader mode: an article's text shown plainly, from the reader document the server makes of its page. */
object ReaderModeUtil {
    /** Reader mode needs only the web view that the app has on every device. */
    fun isAvailable() = true

    /** The page that shows [doc]. */
    fun html(doc: ReaderDocument) = "<html><body><h1>${TextUtils.htmlEncode(doc.title ?: "")}</h1>${doc.content ?: ""}</body></html>"
}
