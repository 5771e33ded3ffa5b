/*
 * Small helpers: a colour filter from a colour resource, and a prefix search on text. For example,
 * "New York" with the term "yo" and ignoreCase true fails the whole-string check but matches the
 * word "York". A null string never matches, and an empty term matches any non-null text.
 */
package toolkit.util

import android.content.Context
import android.graphics.ColorFilter
import androidx.annotation.ColorRes
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.getColorCompat

/** Colour filters from colour resources. */
object ColorFilterUtils {
    fun colorFilterFor(context: Context, @ColorRes id: Int): ColorFilter = ColorFilterUtil.createColorFilter(context.getColorCompat(id))
}

/** Whether the text, or one of its words, starts with [term]. */
fun String?.matchesSearchTerm(term: String, ignoreCase: Boolean): Boolean =
    this != null && (startsWith(term, ignoreCase) || split(' ').any { it.startsWith(term, ignoreCase) })
