/*
 * Every link tapped in the page goes to ViewUtils.openUri and is reported as handled, so the web
 * view never follows a tapped link itself.
 */
package flipboard.gui

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import core.util.ViewUtils
import flipboard.model.ReaderDocument

/** Shows the reader page in place; links tapped in it open outside, resolved against the article's address. */
class ReaderWebViewClient(private val context: Context) : WebViewClient() {
    private var document: ReaderDocument? = null

    fun bindReaderDocument(doc: ReaderDocument) {
        document = doc
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val base = document?.url?.let { Uri.parse(it) }
        // Absolute URLs, or any URL when no document is bound, are used as they are; otherwise the
        // base URL is kept with its path replaced by the request's path, and base!! is reached
        // only when a base exists.
        val uri = request.url.takeIf { it.isAbsolute || base == null } ?: base!!.buildUpon().path(request.url.path).build()
        ViewUtils.openUri(context, uri)
        return true
    }
}
