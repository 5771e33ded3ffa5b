package flipboard.util

import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import android.net.Uri
import core.util.ViewUtils
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.Section
import kotlin.math.ceil

/** Text helpers of feed cards. */
object FLTextUtil {
    /** A tappable span drawn in [color]. */
    abstract class LinkSpan(val color: Int) : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
        }
    }

    /** A web address in text; a tap opens it. */
    class FLURLSpan(private val url: String, color: Int) : LinkSpan(color) {
        override fun onClick(widget: View) = ViewUtils.openUri(widget.context, Uri.parse(url))
    }

    /** The item's author, tappable when the author has a section; null without a name. */
    fun formatItem(item: FeedItem, section: Section, navFrom: String): CharSequence? {
        val name = item.authorDisplayName ?: return null
        val link = item.authorSectionLink ?: return name
        return SpannableString(name).apply {
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = SectionNavigator.fromSectionLink(link).open(widget.context, navFrom)
            }, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    fun limitLines(view: TextView, lines: Int) {
        view.maxLines = lines
        view.ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Whether [textLength] characters at [textSize] px fit [width] x [height] in at most [maxLines] lines,
     * taking [charsPerEm] characters to the width of one text size.
     */
    fun textFits(charsPerEm: Double, width: Int, height: Int, textLength: Int, maxLines: Int, textSize: Int, paint: TextPaint): Boolean {
        val charsPerLine = (width * charsPerEm / textSize).coerceAtLeast(1.0)
        val lines = ceil(textLength / charsPerLine).toInt()
        val lineHeight = TextPaint(paint).apply { this.textSize = textSize.toFloat() }.fontSpacing
        return (maxLines <= 0 || lines <= maxLines) && lines * lineHeight <= height
    }
}
