/*
 * Spans that style a stretch of text: one forces a typeface, and the other scales the text size
 * relative to the text around it.
 */
package flipboard.util

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan

/** Sets the typeface of the text it covers. */
class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    /**
     * Drawing reuses the measuring path, so the text is drawn in the same typeface it was measured
     * with.
     */
    override fun updateDrawState(paint: TextPaint) = updateMeasureState(paint)

    override fun updateMeasureState(paint: TextPaint) {
        paint.typeface = typeface
    }
}

/** Scales the size of the text it covers. */
class ScaledTextSpan(scale: Float) : RelativeSizeSpan(scale)
