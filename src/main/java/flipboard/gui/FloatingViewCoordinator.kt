/*
 * Sends each gesture to at most one child of the container, chosen on ACTION_DOWN; a false return
 * leaves the event to the caller.
 */
package flipboard.gui

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Gives the touches of a feed page to the views floating over its list (the topmost one under the
 * finger first) and then to the list; a page that becomes inactive stops its list's scrolling.
 */
class FloatingViewCoordinator(private val container: ViewGroup, private val recyclerView: RecyclerView) {
    private var target: View? = null

    fun setActive(active: Boolean) {
        if (!active) recyclerView.stopScroll()
    }

    fun handleTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Children are checked from last to first, so the one drawn on top wins; a down that
            // hits none clears the target for the whole gesture.
            target = (container.childCount - 1 downTo 0).map { container.getChildAt(it) }.firstOrNull {
                it.visibility == View.VISIBLE && ev.x >= it.left && ev.x < it.right && ev.y >= it.top && ev.y < it.bottom
            }
        }
        val view = target ?: return false
        // A copy is moved into the child's coordinates and recycled after dispatch, so the
        // caller's event is left unchanged.
        val event = MotionEvent.obtain(ev).apply { offsetLocation(-view.left.toFloat(), -view.top.toFloat()) }
        return view.dispatchTouchEvent(event).also { event.recycle() }
    }
}
