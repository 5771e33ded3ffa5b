// Stand-in for MaterialEditText (com.rengwuxian.materialedittext), which is built on the old support library and
// cannot run beside androidx here: only the members this app calls.
package com.rengwuxian.materialedittext

import android.content.Context
import android.graphics.Canvas
import android.text.TextPaint
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatEditText
import com.rengwuxian.materialedittext.validation.METValidator

open class MaterialEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    private val validators = mutableListOf<METValidator>()
    private val helperPaint = TextPaint(paint).apply { textSize *= 0.75f }
    private var helperTextColor = currentHintTextColor

    var helperText: CharSequence? = null
        set(value) {
            field = value
            invalidate()
        }

    init {
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + helperPaint.fontSpacing.toInt())
    }

    fun setHelperTextColor(@ColorInt color: Int) {
        helperTextColor = color
        invalidate()
    }

    fun addValidator(validator: METValidator): MaterialEditText = apply { validators += validator }

    /** Checks the text with each validator in turn and shows the first failing one's message as the error. */
    open fun validate(): Boolean {
        val text: CharSequence = text ?: ""
        val failed = validators.firstOrNull { !it.isValid(text, text.isEmpty()) }
        // Uses TextView's own error icon and popup; the library's MaterialEditText draws the error
        // text below the underline instead.
        error = failed?.errorMessage
        return failed == null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val helper = helperText ?: return
        helperPaint.color = helperTextColor
        canvas.drawText(helper, 0, helper.length, (scrollX + paddingLeft).toFloat(), scrollY + height - helperPaint.descent(), helperPaint)
    }
}
