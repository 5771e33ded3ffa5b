/*
 * Horizontal progress bar with a maximum of 10000, so a percentage times 100 keeps two decimals.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** Horizontal progress bar set by a percentage. */
class FLProgressBar(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs, 0, android.R.style.Widget_ProgressBar_Horizontal) {
    init {
        max = 10000
    }

    /** [percent] goes from 0 to 100. */
    fun setProgress(percent: Float) {
        // Example: 37.55 percent becomes 3755 of 10000.
        progress = (percent * 100).toInt()
    }
}
