/*
 * Kotlin extension shortcuts: an Int of pixels to dp through ViewUtils, and running WebView
 * JavaScript with no result callback.
 */
package app.extensions

import android.content.Context
import android.webkit.WebView
import core.util.ViewUtils

fun Int.pxToDp(context: Context): Int = ViewUtils.pxToDp(this, context)

fun WebView.runJavascript(script: String) = evaluateJavascript(script, null)
