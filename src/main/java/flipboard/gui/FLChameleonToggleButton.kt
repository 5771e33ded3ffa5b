/*
 * Image button that adds the checked state to its drawable state, so its drawable and tint
 * selectors can match state_checked. The flag changes only through setChecked or toggle, and each
 * real change refreshes the drawable state.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageButton

/** Image button with a checked state for its drawable and tint selectors; its owner sets the state, a click does not. */
class FLChameleonToggleButton(context: Context, attrs: AttributeSet?) : AppCompatImageButton(context, attrs), Checkable {
    private var checked = false

    override fun isChecked() = checked

    override fun setChecked(checked: Boolean) {
        // Skips the refresh when the state is already the requested one.
        if (this.checked != checked) {
            this.checked = checked
            refreshDrawableState()
        }
    }

    override fun toggle() = setChecked(!checked)

    override fun onCreateDrawableState(extraSpace: Int): IntArray =
            super.onCreateDrawableState(extraSpace + 1).also { if (checked) mergeDrawableStates(it, intArrayOf(android.R.attr.state_checked)) }
}
