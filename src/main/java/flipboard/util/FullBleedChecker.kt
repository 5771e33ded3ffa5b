/*
 * Decides whether an image may fill a page of the given size. NSFW items and null images are
 * rejected. The image must be suitable for full page, and each original dimension multiplied by
 * 2.5 must reach the target: a 400x300 image passes for targets up to 1000x750. Its aspect ratio
 * must also be within the configured difference of customWidth/customHeight. That ratio uses float
 * division, so a zero height gives an infinite or NaN ratio and returns false.
 */
package flipboard.util

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.service.ConfigLoader
import kotlin.math.abs

object FullBleedChecker {

    /**
     * Check image size and aspect ratio against the given width and height.
     */
    fun canShowFullBleed(item: ValidItem<FeedItem>, image: ValidImage?, customWidth: Int, customHeight: Int): Boolean {
        if (item.legacyItem.nsfw > 0) {
            return false
        }
        image ?: return false
        return image.isSuitableForFullPage()
                && image.originalWidth * 2.5f >= customWidth
                && image.originalHeight * 2.5f >= customHeight
                && abs(image.aspectRatio() - customWidth.toFloat() / customHeight) < ConfigLoader.loadConfig().imageMaxFullBleedRatioDifference
    }
}
