package flipboard.util

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.MetricAffectingSpan
import android.view.View
import android.widget.TextView
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedSectionLink

/** Styled and clickable text. */
object FLTextUtil {
    fun appendClickableSpan(text: SpannableStringBuilder, label: String, span: ClickableSpan) {
        text.append(label, span, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun appendTypefaceSpan(text: SpannableStringBuilder, label: String, typeface: Typeface) {
        text.append(label, object : MetricAffectingSpan() {
            override fun updateDrawState(tp: TextPaint) { tp.typeface = typeface }
            override fun updateMeasureState(tp: TextPaint) { tp.typeface = typeface }
        }, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** [text] with the titles of [links] found in it made clickable, each opening its section. */
    fun formatWithSectionLinks(text: String?, links: List<FeedSectionLink>?, section: Any?, item: Any?, navFrom: String, color: Int, onClick: Any?): CharSequence {
        val result = SpannableStringBuilder(text ?: "")
        links?.forEach { link ->
            val at = link.title?.let { result.indexOf(it) } ?: -1
            if (at >= 0) result.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = SectionNavigator.fromSectionLink(link).open(widget.context, navFrom)
                override fun updateDrawState(ds: TextPaint) { ds.color = color }
            }, at, at + link.title!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return result
    }

    fun enableLinkClicks(view: TextView) {
        view.movementMethod = LinkMovementMethod.getInstance()
    }
}
