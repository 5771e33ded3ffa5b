/*
 * Builds styled text for feed cards with Android spans. These include tappable author names and
 * section-link titles that open a section through SectionNavigator, URL spans, and appended style,
 * typeface or color runs. Clickable spans only get taps after enableLinkClicks sets the TextView's
 * movement method. textFits estimates the line count from an average character width and does not
 * measure glyphs.
 */
package flipboard.util

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.MetricAffectingSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import android.net.Uri
import core.util.ViewUtils
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import kotlin.math.ceil

/** Text helpers of feed cards. */
object FLTextUtil {
    /** A tappable span drawn in [color]. */
    abstract class LinkSpan(val color: Int) : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            // Only the color is set, without calling super, so no underline is drawn under the
            // link.
            ds.color = color
        }
    }

    /** A web address in text; a tap opens it. */
    class FLURLSpan(private val url: String, color: Int) : LinkSpan(color) {
        /**
         * Parses the stored string when tapped and opens it from the tapped view's context.
         */
        override fun onClick(widget: View) = ViewUtils.openUri(widget.context, Uri.parse(url))
    }

    /** The item's author, tappable when the author has a section; null without a name. */
    fun formatItem(item: FeedItem, section: Section, navFrom: String): CharSequence? {
        // No author name means no text; a name without a section link comes back as plain text.
        val name = item.authorDisplayName ?: return null
        val link = item.authorSectionLink ?: return name
        return SpannableString(name).apply {
            // The span covers the whole name, so a tap anywhere on it opens the author's section.
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = SectionNavigator.fromSectionLink(link).open(widget.context, navFrom)
            }, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    fun limitLines(view: TextView, lines: Int) {
        // Text beyond the line limit is cut off with an ellipsis at the end.
        view.maxLines = lines
        view.ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Whether [textLength] characters at [textSize] px fit [width] x [height] in at most [maxLines] lines,
     * taking [charsPerEm] characters to the width of one text size.
     */
    fun textFits(charsPerEm: Double, width: Int, height: Int, textLength: Int, maxLines: Int, textSize: Int, paint: TextPaint): Boolean {
        // Floored at 1 so that a very narrow width or a huge size still counts one character per
        // line. For example, width 300, charsPerEm 2.0 and size 20 give 30 characters per line.
        val charsPerLine = (width * charsPerEm / textSize).coerceAtLeast(1.0)
        // Rounds up: 65 characters at 30 per line need 3 lines.
        val lines = ceil(textLength / charsPerLine).toInt()
        // Copies the paint so that changing the size leaves the caller's paint untouched;
        // fontSpacing is the paint's line height.
        val lineHeight = TextPaint(paint).apply { this.textSize = textSize.toFloat() }.fontSpacing
        // A maxLines of zero or less means no line cap, but the height check always applies.
        return (maxLines <= 0 || lines <= maxLines) && lines * lineHeight <= height
    }

    fun appendClickableSpan(text: SpannableStringBuilder, label: String, span: ClickableSpan) {
        // The span covers only the appended label; EXCLUSIVE_EXCLUSIVE keeps later appends outside
        // it.
        text.append(label, span, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun appendTypefaceSpan(text: SpannableStringBuilder, label: String, typeface: Typeface) {
        // As a MetricAffectingSpan it also sets the typeface while text is measured, so the
        // measured widths match what is drawn.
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
                // Sets only the color, without super, so the link has no underline.
                override fun updateDrawState(ds: TextPaint) { ds.color = color }
            }, at, at + link.title!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return result
    }

    fun enableLinkClicks(view: TextView) {
        // Clickable spans respond to taps only with this movement method.
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    /** Gives the first occurrence of [part] in [sb] the style of [typeface]. */
    fun applyTypeface(sb: SpannableStringBuilder, part: String?, typeface: Typeface) {
        // A null or empty part is skipped. The span takes only the typeface's style flags, such as
        // bold or italic, and not its font family.
        val start = if (part.isNullOrEmpty()) -1 else sb.indexOf(part)
        if (start >= 0) sb.setSpan(StyleSpan(typeface.style), start, start + part!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun appendColorSpan(sb: SpannableStringBuilder, text: String, color: Int) {
        // The color applies only to the text appended here.
        sb.append(text, ForegroundColorSpan(color), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
