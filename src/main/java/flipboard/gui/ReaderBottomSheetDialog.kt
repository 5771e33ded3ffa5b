/*
 * Shows one feed item's reader-mode HTML in a WebView inside a full-height bottom sheet, with a
 * toolbar for dismissing the sheet and opening author or item options. newInstance packs the
 * inputs into the fragment arguments, and onCreate reads them back and looks up the section and
 * item among the user's sections. onCreateDialog then builds the view, captures the sheet behavior
 * and wires up the toolbar and WebView. onStart relies on that behavior having been captured, and
 * it keeps the sheet fully expanded.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.model.ReaderDocument
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.ThemeUtil
import flipboard.util.CommentPermissions

class ReaderBottomSheetDialog : BottomSheetDialogFragment() {
    /**
     * Assigned in onCreateDialog, which the fragment lifecycle runs before onStart reads it.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    private var partnerId: String? = null
    /**
     * Only assigned when arguments exist; falls back to an empty FeedItem when the section or item
     * cannot be found.
     */
    private lateinit var item: FeedItem
    private var section: Section? = null
    private var readerDocument: ReaderDocument? = null
    private var readerHtml: String? = null
    private var launchedFromInside = false
    /**
     * Remembers the callback added by the latest onStart so the next onStart can remove it first.
     */
    private var sheetCallback: BottomSheetBehavior.BottomSheetCallback? = null

    companion object {
        @JvmStatic
        fun newInstance(readerDocument: ReaderDocument,
                        readerHtml: String,
                        itemId: String,
                        sectionId: String,
                        launchedFromInside: Boolean,
                        partnerId: String?): ReaderBottomSheetDialog {
            // The argument keys written here must match the ones onCreate reads.
            val dialog = ReaderBottomSheetDialog()
            val args = Bundle()
            args.putParcelable("reader_document", readerDocument)
            args.putString("reader_html", readerHtml)
            args.putBoolean("argument_launched_from_inside_flipboard", launchedFromInside)
            args.putString("argument_partner_id", partnerId)
            args.putString("argument_item_id", itemId)
            args.putString("argument_section_id", sectionId)
            dialog.arguments = args

            return dialog
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Relies on the BottomSheetDialogFragment superclass returning a BottomSheetDialog.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Inflated without a parent; setContentView supplies the container.
        val contentView = View.inflate(context, R.layout.reader_bottom_sheet_dialog, null)
        dialog.setContentView(contentView)
        // Must run after setContentView, because the root layout's params come from the dialog
        // container.
        setupLayoutHeight(contentView)
        bindBottomSheetBehavior(dialog)
        setupToolbar(contentView)
        setupWebView(contentView)
        dialog.setOnKeyListener { _, keyCode, event ->
            return@setOnKeyListener if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                activity?.finish()
                true
            } else {
                false
            }
        }
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { fragmentArguments ->
            launchedFromInside =
                fragmentArguments.getBoolean("argument_launched_from_inside_flipboard", launchedFromInside);
            partnerId = fragmentArguments.getString("argument_partner_id", partnerId)
            readerDocument =
                fragmentArguments.getParcelable("reader_document")
            readerHtml = fragmentArguments.getString("reader_html")
            section = FlipboardManager.instance.user
                .findSectionById(fragmentArguments.getString("argument_section_id") ?: "")
            // If the section is null or the item id isn't found, an empty FeedItem is used, so
            // later toolbar code never sees an unset item.
            item = section?.findItemAnywhere(fragmentArguments.getString("argument_item_id"))
                ?: FeedItem()
        }
    }

    override fun onStart() {
        super.onStart()
        bottomSheetBehavior.let { behavior ->
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // The previous start's callback goes, so that a stop and start does not add another.
            sheetCallback?.let { behavior.removeBottomSheetCallback(it) }
            // Dragging or half-expanding snaps the sheet back to expanded, so it cannot be swiped
            // away. Closing goes through the toolbar or the Back key.
            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            }.also { sheetCallback = it })
        }
    }

    /**
     * Bind bottomSheetBehavior so we can programmatically expand the dialog.
     */
    private fun bindBottomSheetBehavior(dialog: BottomSheetDialog) {
        bottomSheetBehavior = dialog.behavior
    }

    private fun setupToolbar(contentView: View) {
        val toolbar = contentView.findViewById<FLToolbar>(R.id.toolbar)
        // Navigation receives the negation of launchedFromInside together with partnerId.
        toolbar.configureNavigation(true, !launchedFromInside, partnerId)
        // The item menus and the reader_mode menu are added only when a section was resolved.
        section?.let {
            toolbar.populateMenu(it, item, true, false, item, "detail", false)
            toolbar.inflateMenu(R.menu.reader_mode)
        }

        val dismissMenuItem = toolbar.menu.findItem(R.id.reader_dismiss)
        dismissMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        dismissMenuItem.isEnabled = true
        dismissMenuItem.setIcon(R.drawable.ic_reader_dismiss)

        // Runs after the dismiss icon is set, so that icon is tinted too.
        toolbar.tintMenuIcons()
        toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // Handled ids return true. Any other id returns false so the toolbar's default
                // handling can take it.
                when (item.itemId) {
                    R.id.reader_dismiss -> {
                        dialog?.dismiss()
                    }
                    R.id.reader_author_options -> {
                        // The sheet is dismissed before the options UI is opened over the host
                        // activity.
                        dialog?.dismiss()
                        val authorSectionLink =
                            this@ReaderBottomSheetDialog.item.authorSectionLink ?: this@ReaderBottomSheetDialog.item.topicSectionLink
                        val activity = this@ReaderBottomSheetDialog.activity as FlipboardActivity
                        CommentPermissions.showAuthorOptions(activity, null, section, this@ReaderBottomSheetDialog.item,
                            "detail", authorSectionLink?.title)
                    }
                    R.id.reader_item_options -> {
                        dialog?.dismiss()
                        val activity = this@ReaderBottomSheetDialog.activity as FlipboardActivity
                        CommentPermissions.showItemOptions(activity, this@ReaderBottomSheetDialog.item, section,
                            "detail")
                    }
                    else -> return false
                }
                return true
            }
        })
    }

    private fun setupLayoutHeight(contentView: View) {
        val layout: ConstraintLayout = contentView.findViewById(R.id.reader_view_root_layout)
        val layoutParams: ViewGroup.LayoutParams = layout.layoutParams
        // Setting the full screen height makes the expanded sheet cover the whole screen, not just
        // its content's height.
        layoutParams.height = DisplayUtil.getScreenHeight()
        layout.layoutParams = layoutParams
    }

    private fun setupWebView(contentView: View) {
        val webView: WebView = contentView.findViewById(R.id.reader_view_preview)

        // Match the preview's dark mode to the app's theme where the WebView supports it
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            val nightModeSetting = if (ThemeUtil.isDarkMode(webView.context)) {
                WebSettingsCompat.FORCE_DARK_ON
            } else {
                WebSettingsCompat.FORCE_DARK_OFF
            }
            WebSettingsCompat.setForceDark(webView.settings, nightModeSetting)
        }

        // The progress client is installed before the page load below starts.
        webView.setWebChromeClient(ProgressWebChromeClient())

        val settings = webView.settings
        // JavaScript is turned on for the reader page before any content loads.
        settings.javaScriptEnabled = true
        val webViewClient = ReaderWebViewClient(contentView.context)
        webView.webViewClient = webViewClient
        // The client receives the reader document only when one came in the arguments.
        readerDocument?.let {
            webViewClient.bindReaderDocument(it)
        }
        // The HTML string is loaded directly as UTF-8 text/html with empty base and history URLs,
        // instead of being fetched from a URL.
        webView.loadDataWithBaseURL(
            "",
            readerHtml,
            "text/html",
            "UTF-8",
            ""
        )
    }
}
