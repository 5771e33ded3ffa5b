/*
 * Image keeps the server's URLs and picks one by size, falling back to whatever size exists;
 * ValidImage wraps one known URL and can only be made through create, which returns null when
 * there is no URL.
 */
package flipboard.model

import android.graphics.PointF
import kotlin.math.max

/** An image as the server sends it: URLs in up to three sizes and the original size. */
class Image {
    val smallURL: String? = null
    val mediumURL: String? = null
    val largeURL: String? = null
    val original_width = 0
    val original_height = 0
    val isGraphic = false
    val canSaveImage = false

    val smallestAvailableUrl: String? get() = smallURL ?: mediumURL ?: largeURL
    val largestAvailableUrl: String? get() = largeURL ?: mediumURL ?: smallURL
    val image: String? get() = mediumURL ?: largestAvailableUrl

    /** The smallest URL whose size (small 240 px, medium 640 px) covers the larger side asked for. */
    fun getBestFitUrl(width: Int, height: Int): String? {
        val side = max(width, height)
        // For 300 by 200 the larger side is 300, too big for small, so medium is returned if
        // present, else the largest URL.
        return smallURL?.takeIf { side <= 240 } ?: mediumURL?.takeIf { side <= 640 } ?: largestAvailableUrl
    }

    /**
     * Returns 1 when the height is missing, so callers never divide by zero.
     */
    fun aspectRatio() = if (original_height > 0) original_width.toFloat() / original_height else 1f
}

/** An image known to have a URL, as the views use it. */
class ValidImage private constructor(private val url: String, val originalWidth: Int, val originalHeight: Int) {
    /**
     * Ignores the query string and letter case, so "a.GIF?x=1" counts as not still.
     */
    val isStill get() = !url.substringBefore('?').endsWith(".gif", true)

    fun getLargestAvailableUrl(): String = url
    fun getDominantColors(): IntArray? = null
    fun getFocus(): PointF? = null
    fun getBestFitUrl(width: Int, height: Int, xdpi: Float, ydpi: Float): String = url
    fun aspectRatio() = if (originalHeight > 0) originalWidth.toFloat() / originalHeight else 1f
    fun isSuitableForFullPage() = isStill && originalWidth > 0 && originalHeight > 0

    companion object {
        fun create(imageUrl: String?, originalWidth: Int = 0, originalHeight: Int = 0): ValidImage? =
            imageUrl?.let { ValidImage(it, originalWidth, originalHeight) }
    }
}
