/*
 * Text view that switches its link colours between its text colours and the original link colours.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The app's text view; when inverted (on a dark image) its links take the text colour. */
class FLTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    /**
     * Captured at construction, after the attributes are applied.
     */
    private val defaultLinkColors = linkTextColors

    fun setInverted(inverted: Boolean) = setLinkTextColor(if (inverted) textColors else defaultLinkColors)
}
