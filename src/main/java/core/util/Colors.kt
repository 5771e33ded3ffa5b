/*
 * Three names for two toolbox lookups: a colour by resource id (ColorUtil.getColor and
 * ContextUtils.getColor) and a colour from a theme attribute (ContextUtils.getThemeColor and
 * getColorFromAttribute). Each pair returns the same value.
 */
package core.util

import android.content.Context
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.getThemeColor

/** Colour resources. */
object ColorUtil {
    fun getColor(context: Context, @ColorRes id: Int): Int = context.getColorCompat(id)
}

/** Colours from resources and the theme. */
object ContextUtils {
    fun getColor(context: Context, @ColorRes id: Int): Int = context.getColorCompat(id)

    fun getThemeColor(context: Context, @AttrRes attr: Int): Int = context.getThemeColor(attr)
}

fun Context.getColorFromAttribute(@AttrRes attr: Int): Int = getThemeColor(attr)
