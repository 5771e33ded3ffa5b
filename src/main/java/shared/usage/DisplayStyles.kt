/*
 * Checks run in order, so a video with an image is "video", and an item with neither is "text".
 */
package shared.usage

import flipboard.model.FeedItem

/** How an item is shown, as usage events name it. */
object DisplayStyles {
    fun getDisplayStyle(item: FeedItem): String = when {
        item.isVideo -> "video"
        item.availableImage != null -> "image"
        else -> "text"
    }
}
