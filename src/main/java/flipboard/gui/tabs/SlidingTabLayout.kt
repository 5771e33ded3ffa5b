/*
 * The tabs are TextViews in an inner LinearLayout strip that draws the indicator itself.
 * setViewPager builds them from the adapter and links both ways: a tap sets the pager's page, and
 * a page change calls select, which updates the selection state, scroll position and indicator.
 */
package flipboard.gui.tabs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * A row of tabs, one per page of a ViewPager, with a coloured line under the selected one. A tap on a tab selects its
 * page; tabs scroll when they don't fit.
 */
class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {
    /**
     * Colours cycle by tab: with two colours, tab 3 uses colours[1], since 3 % 2 is 1.
     */
    private var indicatorColors = intArrayOf(0xFF000000.toInt())
    /**
     * 3dp and 16dp, converted to pixels with the screen density.
     */
    private val indicatorHeight = 3 * resources.displayMetrics.density
    private val tabPadding = (16 * resources.displayMetrics.density).toInt()
    private var selected = 0
    private val strip = object : LinearLayout(context) {
        private val paint = Paint()

        // The line is drawn after the children, so it lies over the bottom of the selected tab
        // from its left edge to its right; with no tab at selected, nothing is drawn.
        override fun dispatchDraw(canvas: Canvas) {
            super.dispatchDraw(canvas)
            val tab = getChildAt(selected) ?: return
            paint.color = indicatorColors[selected % indicatorColors.size]
            canvas.drawRect(tab.left.toFloat(), height - indicatorHeight, tab.right.toFloat(), height.toFloat(), paint)
        }
    }

    init {
        isHorizontalScrollBarEnabled = false
        // Fill viewport stretches the strip to at least the scroll view's width, which lets
        // weighted tabs share that width.
        isFillViewport = true
        addView(strip, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    fun setSelectedIndicatorColors(vararg colors: Int) {
        indicatorColors = colors
        strip.invalidate()
    }

    /** Tab mode 1 shares the width equally between the tabs; 0 gives each tab the width of its title. */
    fun setViewPager(tabMode: Int, pager: ViewPager, adapter: PagerAdapter) {
        // Old tabs are removed first, so a second call rebuilds the row.
        strip.removeAllViews()
        for (position in 0 until adapter.count) {
            val tab = TextView(context)
            tab.text = adapter.getPageTitle(position)
            tab.gravity = Gravity.CENTER
            tab.setPadding(tabPadding, 0, tabPadding, 0)
            // Adapters that are not TabPage get tabs with a title only.
            if (adapter is TabPage) {
                tab.setCompoundDrawablesRelativeWithIntrinsicBounds(adapter.getTabIconRes(position), 0, 0, 0)
                adapter.getTabStyle(position).takeIf { it != 0 }?.let { TextViewCompat.setTextAppearance(tab, it) }
            }
            tab.setOnClickListener { pager.currentItem = position }
            strip.addView(tab, if (tabMode == 1) LinearLayout.LayoutParams(0, MATCH_PARENT, 1f) else LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = select(position)
        })
        // Marks the pager's current page at once, because no page change fires for it.
        select(pager.currentItem)
    }

    private fun select(position: Int) {
        selected = position
        // isSelected lets state-list colours on the tabs follow the selection.
        for (i in 0 until strip.childCount) strip.getChildAt(i).isSelected = i == position
        strip.getChildAt(position)?.let { smoothScrollTo(it.left, 0) }
        // Redraws the strip so dispatchDraw moves the line to the new tab.
        strip.invalidate()
    }
}
