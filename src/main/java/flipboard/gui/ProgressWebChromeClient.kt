package flipboard.gui

import android.webkit.WebChromeClient

/** The chrome client of the app's web views; the screens that have a progress bar extend it to show the loading progress. */
open class ProgressWebChromeClient : WebChromeClient()
