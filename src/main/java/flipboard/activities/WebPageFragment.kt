/*
 * Shows a web page for the URL given in the fragment arguments and reports enter and exit usage
 * events when that URL matches a configured terms, privacy, account help or subscription page.
 * onCreate classifies the URL into pageType. onCreateView wires an animated progress bar and link
 * handling, then loads the page. onActivityCreated adds a help button for subscription and account
 * help pages. onDestroy refreshes subscriptions and sends the exit event. External schemes and
 * mailto links are sent out of the web view to other apps.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLWebView
import flipboard.gui.ProgressWebChromeClient
import flipboard.service.ConfigLoader
import core.util.ViewUtils
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityHelper
import flipboard.util.ThanksManager

class WebPageFragment : BaseFragment() {
    /**
     * Used to report usage events for some pages.
     */
    private var pageType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires arguments, which newInstance always sets; a missing URL becomes an empty string
        // here.
        val url = arguments!!.getString("extra_url") ?: ""
        val config = ConfigLoader.loadConfig()
        // The first matching branch wins. Account help uses a prefix match, so any URL that starts
        // with the help URL counts, while the other branches need an exact match.
        pageType = when {
            url == config.termsOfUseURLString -> "tos"
            url == config.privacyPolicyURLString -> "privacy_policy"
            url.startsWith(config.accountHelpURLString) -> "forget_username_pwd"
            // Production and dev URLs for managing and resubscribing all map to the same type.
            url == config.manageThanksSubscriptionsUrl ||
                    url == config.manageThanksSubscriptionsDevUrl ||
                    url == config.manageThanksResubscriptionDevUrl ||
                    url == config.manageThanksResubscriptionUrl -> "flipboard_tv_manage_subscription"
            else -> null
        }

        // The enter event is sent only for a recognized page. onDestroy sends the matching exit event
        // under the same condition.
        if (pageType != null) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, pageType)
                    .submit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_web_page, container, false)
        val progressBar = root.findViewById<ProgressBar>(R.id.progress_bar)
        val webView = root.findViewById<FLWebView>(R.id.web_view)
        webView.setWebChromeClient(object : ProgressWebChromeClient() {
            /**
             * Listener for the ObjectAnimator that will be used for progressBar
             */
            private val progressResetListener: AnimatorListenerAdapter = object : AnimatorListenerAdapter() {
                /**
                 * Resets the progressBar to 0 once a load has finished animating
                 */
                override fun onAnimationEnd(animation: Animator) {
                    // Resets only when an animation ends at 100, so the bar empties after a
                    // finished load and keeps partial values during loading.
                    if (progressBar.progress == 100) {
                        progressBar.progress = 0
                    }
                }
            }

            /**
             * Closes the activity when the page closes its window
             */
            override fun onCloseWindow(window: WebView) {
                activity?.finish()
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Each progress callback starts a new 100 ms animation from the bar's current
                // value to the new one.
                val animation = ObjectAnimator.ofInt(progressBar, "progress", newProgress)
                animation.duration = 100
                animation.interpolator = DecelerateInterpolator()
                animation.addListener(progressResetListener)
                animation.start()
            }
        })
        webView.setWebViewClient(object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // A load error empties the bar immediately.
                progressBar.progress = 0
            }

            // String overload for older platforms; the request overload below covers API 24 and
            // up. Both return true when handleUri took the link, which keeps the web view from
            // loading it.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                val context = view.context
                return handleUri(context, uri) || super.shouldOverrideUrlLoading(view, url)
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val context = view.context
                val uri = request.url
                return handleUri(context, uri) || super.shouldOverrideUrlLoading(view, request)
            }
        })
        // Reads the argument directly rather than the empty-string fallback used in onCreate.
        webView.loadUrl(arguments!!.getString("extra_url"))
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val isFlipboardTV = "flipboard_tv_manage_subscription" == pageType
        if (isFlipboardTV || "forget_username_pwd" == pageType) {
            // The help button is added only when the host is a FlipboardActivity with a button
            // container.
            val flipboardActivity = getFlipboardActivity()
            if (flipboardActivity != null) {
                val layout = flipboardActivity.getButtonContainer()
                if (layout != null) {
                    val helpButton = LayoutInflater.from(context)
                            .inflate(R.layout.toolbar_text_button, layout, false) as TextView
                    helpButton.setText(R.string.moreBar_help)
                    helpButton.setOnClickListener {
                        // The help screen gets the isFlipboardTV flag computed from pageType.
                        ActivityHelper.showHelp(activity, isFlipboardTV, "detail")
                    }
                    layout.addView(helpButton)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val type = pageType
        if (type != null) {
            if ("flipboard_tv_manage_subscription" == type) {
                // Leaving the subscription management page refreshes subscription state.
                ThanksManager.refreshSubscriptions(requireContext())
            }

            // Paired with the enter event from onCreate, and sent under the same non-null pageType
            // condition.
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, pageType)
                    .submit()
        }
    }

    /**
     * Opens external schemes and mailto links outside the web view; returns whether the uri was handled.
     */
    private fun handleUri(context: Context, uri: Uri): Boolean {
        // A null scheme falls through to false, so the web view loads the URL itself.
        return when (uri.scheme) {
            in FLWebView.EXTERNAL_SCHEMES -> {
                ViewUtils.openUri(context, uri)
                true
            }
            "mailto" -> {
                // Mailto links go through ACTION_SENDTO with the uri as data, so a mail app
                // handles them.
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    type = "text/html"
                    data = uri
                }
                context.startActivity(intent)
                true
            }
            else -> {
                false
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(url: String, navFrom: String): WebPageFragment {
            return WebPageFragment().apply {
                setArguments(Bundle().apply {
                    putString("extra_url", url)
                    putString("extra_nav_from", navFrom)
                })
            }
        }
    }
}
