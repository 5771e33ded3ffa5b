/*
 * Static helpers for screens: unit conversion, text, soft keyboard, system bars, clipboard,
 * opening links, orientation and the user agent. Screen metrics come from the system Resources
 * rather than a given context, while unit conversion uses the context's density. The keyboard and
 * clipboard helpers look up their system service on each call.
 */
package core.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.view.Surface
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import flipboard.toolbox.setTextOrGone
import kotlin.math.roundToInt

/** View, keyboard, screen and system-UI helpers. */
object ViewUtils {
    val displayMetrics: DisplayMetrics get() = Resources.getSystem().displayMetrics

    fun getScreenWidth(): Int = displayMetrics.widthPixels

    /**
     * e.g. 16 dp at density 2.75 gives 44.0 px, left unrounded.
     */
    fun dpToPx(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density

    /**
     * Rounds to the nearest dp: 100 px at density 2.75 is 36.36, so 36.
     */
    fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).roundToInt()

    /**
     * Same call as updateText and the visible extension; only this one is a Java static.
     */
    @JvmStatic
    fun setText(view: TextView, text: CharSequence?) = view.setTextOrGone(text)

    fun updateText(view: TextView, text: CharSequence?) = view.setTextOrGone(text)

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        // With nothing focused, the decor view's token still names the window, so the keyboard can
        // still be hidden.
        val view = activity.currentFocus ?: activity.window.decorView
        // Flags 0 hides the keyboard however it was shown.
        inputMethods(activity).hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showSoftKeyboard(context: Context, view: View, flags: Int) {
        inputMethods(context).showSoftInput(view, flags)
    }

    private fun inputMethods(context: Context) = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    @JvmStatic
    fun hideSystemUi(activity: Activity) {
        // Immersive sticky: both bars hide and a swipe shows them briefly. The layout flags keep
        // content laid out as if the bars were gone, so it does not jump when they appear.
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    @JvmStatic
    fun showSystemUi(activity: Activity) {
        // Clearing every flag also drops the layout flags set by hideSystemUi.
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    @JvmStatic
    fun copyToClipboard(context: Context, text: String?) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(text, text))
    }

    /** Opens [uri] in whatever app handles it; does nothing when none does. */
    fun openUri(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // A non-activity context, such as the application, has no task to join, so the platform
        // requires a new one.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // Only a missing handler is swallowed; other exceptions still propagate.
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /** The current orientation as an `ActivityInfo.SCREEN_ORIENTATION_*` value. */
    fun getScreenOrientation(activity: Activity): Int {
        val rotation = activity.windowManager.defaultDisplay.rotation
        val reverse = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270
        // Joins the configuration's portrait or landscape with the rotation: landscape at
        // ROTATION_270 gives REVERSE_LANDSCAPE, and portrait at ROTATION_0 gives PORTRAIT.
        return if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (reverse) ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            if (reverse) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /** The HTTP user agent of the app (first) and its version name (second). */
    fun getUserAgentInfo(context: Context): Pair<String, String> {
        // A null version name becomes the empty string.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        // Package name, a slash and the version, then the Android release and device model in
        // parentheses.
        return Pair("${context.packageName}/$version (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})", version)
    }
}

fun TextView.visible(text: CharSequence?) = setTextOrGone(text)
