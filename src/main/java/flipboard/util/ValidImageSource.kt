/*
 * Adapts a ValidImage to the ImageSource interface, copying its values once when the object is
 * built.
 */
package flipboard.util

import android.graphics.PointF
import core.util.ViewUtils
import flipboard.model.ValidImage

class ValidImageSource(private val image: ValidImage) : ImageSource() {

    override val largestUrl: String? = image.getLargestAvailableUrl()

    override val originalHeight = image.originalHeight

    override val originalWidth = image.originalWidth

    override val dominantColors = image.getDominantColors()

    override val focusPoint = image.getFocus()?.let { PointF(it.x, it.y) }

    override val isStill: Boolean = image.isStill

    /**
     * Passes the screen's x and y dpi, so the chosen URL depends on display density.
     */
    override fun getBestFitUrl(width: Int, height: Int): String? {
        return image.getBestFitUrl(width, height, ViewUtils.displayMetrics.xdpi, ViewUtils.displayMetrics.ydpi)
    }
}
