/*
 * Looks up colours, drawables, theme attributes, night mode and screen size. They come as object
 * methods and also as top-level and Context extension functions. Each theme read obtains a
 * TypedArray for one attribute and recycles it after taking the value.
 */
package flipboard.toolbox

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

/** Resource and theme look-ups on a Context. */
object ContextUtil {
    fun getColorCompat(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

    /**
     * The non-null assertion turns a null result into a NullPointerException here instead of
     * passing null on.
     */
    fun getDrawableCompat(context: Context, @DrawableRes id: Int): Drawable = AppCompatResources.getDrawable(context, id)!!

    fun getThemeBoolean(context: Context, @AttrRes attr: Int, default: Boolean): Boolean =
        context.obtainStyledAttributes(intArrayOf(attr)).run { getBoolean(0, default).also { recycle() } }
}

fun Context.getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

/**
 * The extension above compiles to the same static signature, getColorCompat(Context, int), so
 * without this JvmName the two would clash.
 */
@JvmName("colorCompat")
fun getColorCompat(context: Context, @ColorRes id: Int): Int = context.getColorCompat(id)

fun Context.getThemeColor(@AttrRes attr: Int): Int =
    obtainStyledAttributes(intArrayOf(attr)).run { getColor(0, 0).also { recycle() } }

/**
 * Needs its own JvmName for the same reason as colorCompat: the extension has the same static
 * signature.
 */
@JvmName("themeColor")
fun getThemeColor(context: Context, @AttrRes attr: Int): Int = context.getThemeColor(attr)

fun Context.getAttrColor(@AttrRes attr: Int): Int = getThemeColor(attr)

/** Theme state. */
object ThemeUtil {
    fun isDarkMode(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}

/** Display sizes. */
object DisplayUtil {
    /**
     * Read from system resources, so no Context is needed and the value is the display height in
     * pixels.
     */
    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}
