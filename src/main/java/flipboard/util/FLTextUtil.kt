package flipboard.util

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/** Styling of spans in text. */
object FLTextUtil {
    /** Gives the first occurrence of [part] in [sb] the style of [typeface]. */
    fun applyTypeface(sb: SpannableStringBuilder, part: String?, typeface: Typeface) {
        val start = if (part.isNullOrEmpty()) -1 else sb.indexOf(part)
        if (start >= 0) sb.setSpan(StyleSpan(typeface.style), start, start + part!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun appendColorSpan(sb: SpannableStringBuilder, text: String, color: Int) {
        sb.append(text, ForegroundColorSpan(color), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
