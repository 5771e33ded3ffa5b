/*
 * Draws a triangle from the view's current size on every draw, with its apex at the top centre and
 * its base along the bottom edge. setColor changes the paint and invalidates the view so the next
 * draw uses the new colour, and anti-aliasing smooths the slanted edges.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/** A triangle pointing up, filling the view, in the colour given to [setColor]. */
class TriangleView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val path = Path().apply {
            moveTo(width / 2f, 0f)
            lineTo(width.toFloat(), height.toFloat())
            lineTo(0f, height.toFloat())
            close()
        }
        canvas.drawPath(path, paint)
    }
}
