/*
 * Gives item views a ViewGroup whose children always carry MarginLayoutParams, plus measure and
 * place helpers built on two size functions and one layout routine. widthOf and heightOf add
 * margins to the measured size and give 0 for GONE views, and layoutIn fits a view into a
 * rectangle by gravity. Each place helper fixes one edge, lays the view out against it and returns
 * the size used, so a caller can step a running offset from view to view. The many alias names all
 * route to these few functions.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * ViewGroup whose children have margins, with the measuring and placing helpers that item views
 * use in their own onMeasure and onLayout. Sizes include margins and are 0 for GONE children; the
 * place helpers return the size they used.
 */
abstract class BaseItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    /**
     * Exposes the alias object to item views through an instance.
     */
    val layoutMeasurer = LayoutMeasurer

    fun measureChildView(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // GONE children keep their last measurement, which the size helpers ignore. The zeros mean
        // nothing of the parent's size counts as already used.
        if (child.visibility != GONE) measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
    }

    fun measureView(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) = measureChildView(child, widthMeasureSpec, heightMeasureSpec)

    fun measureSize(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) = measureChildView(child, widthMeasureSpec, heightMeasureSpec)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    /**
     * Copies keep the margins of MarginLayoutParams; other params get zero margins.
     */
    override fun generateLayoutParams(p: LayoutParams): LayoutParams = (p as? MarginLayoutParams)?.let { MarginLayoutParams(it) } ?: MarginLayoutParams(p)

    /**
     * Returning false for other params makes ViewGroup convert them through generateLayoutParams
     * when a child is added, so every child ends up with MarginLayoutParams.
     */
    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams

    /** The same helpers under the names that some item views use. */
    object LayoutMeasurer {
        fun measuredWidth(view: View) = widthOf(view)
        fun measuredHeight(view: View) = heightOf(view)
        fun heightWithMargins(view: View) = heightOf(view)
        /**
         * Delegates to placeStart: the left edge is fixed, gravity aligns the view between top and
         * bottom, and the width is returned.
         */
        fun layoutCentered(view: View, left: Int, top: Int, bottom: Int, gravity: Int) = placeStart(view, left, top, bottom, gravity)
        /**
         * Qualified because LayoutMeasurer's own layoutCentered has the same parameter types and
         * would be called otherwise; this call centres the view in the rectangle.
         */
        fun layoutFill(view: View, left: Int, top: Int, right: Int, bottom: Int) = BaseItemView.layoutCentered(view, left, top, right, bottom)
        fun placeInRect(view: View, left: Int, top: Int, right: Int, bottom: Int) = BaseItemView.layoutCentered(view, left, top, right, bottom)
        fun layoutWithin(view: View, left: Int, top: Int, right: Int, bottom: Int) = BaseItemView.layoutCentered(view, left, top, right, bottom)
        fun placeAtTop(view: View, top: Int, left: Int, right: Int, gravity: Int) = place(view, top, left, right, gravity)
        fun layoutFromTop(view: View, top: Int, left: Int, right: Int, gravity: Int) = place(view, top, left, right, gravity)
        fun placeAtBottom(view: View, bottom: Int, left: Int, right: Int, gravity: Int) = placeFromBottom(view, bottom, left, right, gravity)
        fun layoutFromBottom(view: View, bottom: Int, left: Int, right: Int, gravity: Int) = placeFromBottom(view, bottom, left, right, gravity)
        fun layoutFromRight(view: View, right: Int, top: Int, bottom: Int, gravity: Int) = placeEnd(view, right, top, bottom, gravity)
    }

    companion object {
        /**
         * Views without MarginLayoutParams count as having zero margins.
         */
        private val View.margins get() = layoutParams as? MarginLayoutParams ?: MarginLayoutParams(0, 0)

        /**
         * A view 100 wide with margins of 8 and 12 takes 120.
         */
        fun widthOf(view: View) = if (view.visibility == GONE) 0 else view.measuredWidth + view.margins.let { it.leftMargin + it.rightMargin }

        fun heightOf(view: View) = if (view.visibility == GONE) 0 else view.measuredHeight + view.margins.let { it.topMargin + it.bottomMargin }

        fun marginWidth(view: View) = widthOf(view)
        fun widthWithMargins(view: View) = widthOf(view)
        fun getMeasuredWidthWithMargins(view: View) = widthOf(view)
        fun marginHeight(view: View) = heightOf(view)
        fun heightWithMargins(view: View) = heightOf(view)
        fun getMeasuredHeightWithMargins(view: View) = heightOf(view)

        /** Lays the view out inside the rectangle (less its margins) by gravity, START and END following its layout direction. */
        private fun layoutIn(view: View, left: Int, top: Int, right: Int, bottom: Int, gravity: Int) {
            // A GONE view is not laid out again and keeps its old bounds.
            if (view.visibility == GONE) return
            val m = view.margins
            val out = Rect()
            // Places the measured size inside the rectangle less its margins: a view 50 wide in
            // 0..200 with CENTER_HORIZONTAL gets left 75.
            Gravity.apply(gravity, view.measuredWidth, view.measuredHeight,
                    Rect(left + m.leftMargin, top + m.topMargin, right - m.rightMargin, bottom - m.bottomMargin), out, view.layoutDirection)
            view.layout(out.left, out.top, out.right, out.bottom)
        }

        /** Places the view with its top at [top], aligned between [left] and [right] by [gravity]; returns its height. */
        fun place(view: View, top: Int, left: Int, right: Int, gravity: Int): Int {
            // The rectangle is exactly the view's height plus its margins, so only the horizontal
            // part of gravity has any effect.
            layoutIn(view, left, top, right, top + heightOf(view), gravity)
            // Returns 0 for GONE, so the next view's top stays where it was; top += place(...)
            // steps down a column.
            return heightOf(view)
        }

        /** Places the view with its bottom at [bottom]; returns its height. */
        fun placeFromBottom(view: View, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            // With bottom 300 and a 40-high view with no margins, the top is 260.
            layoutIn(view, left, bottom - heightOf(view), right, bottom, gravity)
            return heightOf(view)
        }

        /** Places the view with its left edge at [left], aligned between [top] and [bottom] by [gravity]; returns its width. */
        fun placeStart(view: View, left: Int, top: Int, bottom: Int, gravity: Int): Int {
            // Here the width is fixed, so only the vertical part of gravity moves the view.
            layoutIn(view, left, top, left + widthOf(view), bottom, gravity)
            return widthOf(view)
        }

        /** Places the view with its right edge at [right]; returns its width. */
        fun placeEnd(view: View, right: Int, top: Int, bottom: Int, gravity: Int): Int {
            layoutIn(view, right - widthOf(view), top, right, bottom, gravity)
            return widthOf(view)
        }

        /** Centres the view in the rectangle. */
        fun layoutCentered(view: View, left: Int, top: Int, right: Int, bottom: Int) = layoutIn(view, left, top, right, bottom, Gravity.CENTER)

        /** Places the view's left edge, or its right edge when [isRtl], at [x]. */
        fun layoutChildAt(view: View, x: Int, top: Int, bottom: Int, gravity: Int, isRtl: Boolean) =
                if (isRtl) placeEnd(view, x, top, bottom, gravity) else placeStart(view, x, top, bottom, gravity)

        fun layoutChild(view: View, top: Int, left: Int, right: Int, gravity: Int) = place(view, top, left, right, gravity)
        fun placeBlock(view: View, top: Int, left: Int, right: Int, gravity: Int) = place(view, top, left, right, gravity)
        fun layoutVertically(view: View, top: Int, left: Int, right: Int, gravity: Int) = place(view, top, left, right, gravity)
        fun layoutChildTop(view: View, top: Int, left: Int, right: Int, gravity: Int) = place(view, top, left, right, gravity)
        fun layoutTop(view: View, top: Int, left: Int, right: Int, gravity: Int) = place(view, top, left, right, gravity)
        fun layoutChildBottom(view: View, bottom: Int, left: Int, right: Int, gravity: Int) = placeFromBottom(view, bottom, left, right, gravity)
        fun layoutBottom(view: View, bottom: Int, left: Int, right: Int, gravity: Int) = placeFromBottom(view, bottom, left, right, gravity)
        fun layoutLeft(view: View, left: Int, top: Int, bottom: Int, gravity: Int) = placeStart(view, left, top, bottom, gravity)
        fun layoutRight(view: View, right: Int, top: Int, bottom: Int, gravity: Int) = placeEnd(view, right, top, bottom, gravity)
    }
}
