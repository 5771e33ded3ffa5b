/*
 * An abstract description of one image that the loader reads URLs and metadata from; getBestFitUrl
 * picks the URL for the size of a given view.
 */
package flipboard.util

import android.graphics.PointF

/** An image as the image loader takes it: its URLs and what it knows about the picture. */
abstract class ImageSource {
    abstract val largestUrl: String?
    abstract val originalHeight: Int
    abstract val originalWidth: Int
    abstract val dominantColors: IntArray?
    abstract val focusPoint: PointF?
    abstract val isStill: Boolean
    abstract fun getBestFitUrl(width: Int, height: Int): String?
}
