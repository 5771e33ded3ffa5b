/*
 * With a corner exclusion set, this text view measures and draws its text with its own
 * StaticLayout instead of the TextView's. onMeasure builds that layout with indents for the lines
 * beside the corner and takes its height, and onDraw then draws it. With no corner, below API 23,
 * or with an exclusion width outside 1 to the text width minus one, cornerLayout stays null and
 * the normal TextView drawing runs.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Locale

/**
 * Text view for item titles and excerpts. A corner exclusion narrows the lines next to a corner,
 * so that the text flows around an image there.
 */
class FLStaticTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    /** TOP_RIGHT is the top corner on the end side. */
    enum class Corner { TOP_RIGHT }

    private var corner: Corner? = null
    private var cornerTextWidth = 0
    private var cornerHeight = 0
    private var cornerLayout: StaticLayout? = null

    val textPaint: TextPaint
        get() = paint

    fun setTextSize(unit: Int, size: Int) = setTextSize(unit, size.toFloat())

    fun setTextWithLanguage(text: String, language: String?) {
        if (language != null) textLocale = Locale.forLanguageTag(language)
        setText(text)
    }

    /** Lines that start within [height] of the corner are [width] wide; a null corner removes the exclusion. */
    fun setCornerExclusion(corner: Corner?, width: Int, height: Int) {
        this.corner = corner
        cornerTextWidth = width
        cornerHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = measuredWidth - compoundPaddingLeft - compoundPaddingRight
        // Cleared on every measure, so a removed exclusion falls back to normal drawing.
        cornerLayout = null
        if (corner == null || Build.VERSION.SDK_INT < 23 || cornerTextWidth !in 1 until width) return
        val lineHeight = lineHeight.coerceAtLeast(1)
        // One indent per line beside the corner, rounded up: height 100 with lines of 40 gives 3
        // lines, each indented by the text width minus the exclusion width, for example 600 - 400
        // = 200.
        val indent = IntArray((cornerHeight + lineHeight - 1) / lineHeight) { width - cornerTextWidth }
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        // The indents go on the right in left-to-right text and on the left in right-to-left text,
        // which narrows the end side.
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                .setIndents(if (rtl) indent else null, if (rtl) null else indent)
                .setMaxLines(if (maxLines < 0) Int.MAX_VALUE else maxLines).setEllipsize(ellipsize)
                .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier).setIncludePad(includeFontPadding).build()
        cornerLayout = layout
        val height = layout.height + compoundPaddingTop + compoundPaddingBottom
        // resolveSize keeps this height unless the spec fixes it or caps it lower.
        setMeasuredDimension(measuredWidth, resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val layout = cornerLayout ?: return super.onDraw(canvas)
        paint.color = currentTextColor
        paint.drawableState = drawableState
        canvas.save()
        canvas.translate(compoundPaddingLeft.toFloat(), compoundPaddingTop.toFloat())
        layout.draw(canvas)
        canvas.restore()
    }
}
