/*
 * bind must run before currentUrl or showReaderMode, which read the lateinit item and section and
 * would throw otherwise. bind also installs a link client tied to the section and item, and loads
 * the source URL if there is one.
 */
package flipboard.gui.item

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.gui.FLWebView
import flipboard.gui.ReaderBottomSheetDialog
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.applySchedulers
import flipboard.util.ActivityUtil
import flipboard.util.LinkWebViewClient
import flipboard.util.ReaderModeUtil
import flipboard.util.toast

/** An item's web page on its detail screen, which can also show the page in reader mode. */
class WebDetailView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val webView = FLWebView(context, null).also { addView(it) }
    private lateinit var section: Section
    private lateinit var item: FeedItem

    /**
     * Prefers the page the web view has actually loaded, which may differ after link taps, and
     * falls back to the item's source URL.
     */
    val currentUrl: String? get() = webView.url ?: item.sourceURL

    fun bind(section: Section, item: FeedItem) {
        this.section = section
        this.item = item
        webView.webViewClient = LinkWebViewClient(context, section, item)
        item.sourceURL?.let { webView.loadUrl(it) }
    }

    /** Fetches the reader document that the server makes of the page and shows it in the reader sheet. */
    fun showReaderMode() {
        val url = currentUrl ?: return
        val activity = ActivityUtil.findActivity(this)
        // The reply may arrive after the user has left, so the sheet is shown only while the
        // activity is still active; a failure shows a try-again-later toast instead.
        FlipboardManager.instance.flapClient.api.readerDocument(url).applySchedulers().subscribe({ doc ->
            if (activity.isActive()) {
                ReaderBottomSheetDialog.newInstance(doc, ReaderModeUtil.html(doc), item.idString, section.remoteId, true, null)
                    .show(activity.supportFragmentManager, "reader")
            }
        }, { activity.toast(R.string.error_try_again_later) })
    }
}
