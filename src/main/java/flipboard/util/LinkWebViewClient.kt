/*
 * Decides for each link whether the web view loads it: a URL whose scheme is in
 * FLWebView.EXTERNAL_SCHEMES, or is mailto, goes to ViewUtils.openUri and the web view stops;
 * every other URL loads in place.
 */
package flipboard.util

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import core.util.ViewUtils
import flipboard.gui.FLWebView
import flipboard.model.FeedItem
import flipboard.service.Section

/** Keeps web links in the web view and sends the links other apps handle (market, tel, mailto...) to them. */
open class LinkWebViewClient(private val context: Context, val section: Section?, val item: FeedItem?) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri.scheme in FLWebView.EXTERNAL_SCHEMES || uri.scheme == "mailto") {
            ViewUtils.openUri(context, uri)
            return true
        }
        // Returning false lets the web view load the page itself.
        return false
    }
}
