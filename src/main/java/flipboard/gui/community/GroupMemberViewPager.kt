/*
 * A ViewPager whose swiping can be switched off. While disableSwipe is set, it neither intercepts
 * touches from its children nor handles its own, so a drag cannot change the page.
 */
package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A View pager that can disable swiping by changing the [disableSwipe] flag
 */
class GroupMemberViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    /**
     * Read on every touch event, so toggling it takes effect from the next event.
     */
    var disableSwipe: Boolean = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (disableSwipe) {
            false
        } else super.onInterceptTouchEvent(event)

    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (disableSwipe) {
            false
        } else super.onTouchEvent(event)

    }
}
