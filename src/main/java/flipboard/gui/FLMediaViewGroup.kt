/*
 * Lays out one FLMediaView per image in a single row of equal-width cells. setImages rebuilds the
 * children, starts each image load and keeps the first image's aspect ratio; onMeasure turns that
 * ratio into the row height, and onLayout places the cells left to right.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.model.Image
import flipboard.util.ImageLoader

/** A card's images side by side, as tall as the first image's aspect ratio allows. */
class FLMediaViewGroup(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    private var aspectRatio = 0f

    fun setMediaViewGroupForeground(drawable: Drawable?) {
        foreground = drawable
    }

    fun setImages(images: List<Image>, clickListener: OnClickListener, longClickListener: OnLongClickListener) {
        // Clearing first makes each call replace the earlier images instead of adding to them.
        removeAllViews()
        // The list must not be empty: first() throws on an empty list.
        aspectRatio = images.first().aspectRatio()
        images.forEach { image ->
            addView(FLMediaView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setOnClickListener(clickListener)
                setOnLongClickListener(longClickListener)
                ImageLoader.with(context).load(image).into(this)
            })
        }
        requestLayout()
    }

    /** Active while the card is on screen. */
    fun setActive(active: Boolean) {
        // Sets the activated state, which state selectors of this view and its children can match.
        isActivated = active
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Example: width 900 and ratio 1.5 give height 600; without a ratio the height is 0 unless
        // the spec fixes it.
        var height = if (aspectRatio > 0) (width / aspectRatio).toInt() else 0
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) height = MeasureSpec.getSize(heightMeasureSpec)
        else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) height = minOf(height, MeasureSpec.getSize(heightMeasureSpec))
        // Integer division: 1000 pixels over 3 images gives 333 each, leaving one pixel unused at
        // the end.
        val childWidth = if (childCount > 0) width / childCount else 0
        for (i in 0 until childCount) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.layout(i * child.measuredWidth, 0, (i + 1) * child.measuredWidth, b - t)
        }
    }
}
