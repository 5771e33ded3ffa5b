/*
 * Wraps a PopupWindow that shows the given content next to an anchor: above it for VERTICAL, to
 * its right for HORIZONTAL. A tap on the content runs onClick, and it closes the popup only after
 * setAutoDismiss(true).
 */
package flipboard.gui

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.annotation.ColorInt

/** A popup showing [content] above [anchor] (VERTICAL) or beside it (HORIZONTAL); a tap runs [onClick]. */
class ArrowPopup(
    private val activity: Activity,
    private val anchor: View,
    content: View,
    private val orientation: PopupOrientation,
    @ColorInt backgroundColor: Int,
    focusable: Boolean,
    private val onClick: () -> Unit,
) {
    enum class PopupOrientation { VERTICAL, HORIZONTAL }

    private val window = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, focusable)
    private var autoDismiss = false

    init {
        window.setBackgroundDrawable(ColorDrawable(backgroundColor))
        content.setOnClickListener {
            onClick()
            if (autoDismiss) window.dismiss()
        }
    }

    fun setAutoDismiss(autoDismiss: Boolean) {
        this.autoDismiss = autoDismiss
    }

    fun setOutsideTouchable(touchable: Boolean) {
        window.isOutsideTouchable = touchable
    }

    fun show() {
        if (activity.isFinishing) return
        val content = window.contentView
        // Measured first because the window has not laid the content out yet, and the vertical
        // offset needs its height.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        if (orientation == PopupOrientation.VERTICAL) {
            // showAsDropDown starts below the anchor, so the offset lifts the popup by both
            // heights: an anchor 48 high with content 100 high gives -148, which puts the popup's
            // bottom on the anchor's top.
            window.showAsDropDown(anchor, 0, -(anchor.height + content.measuredHeight))
        } else {
            window.showAsDropDown(anchor, anchor.width, -anchor.height)
        }
    }
}
