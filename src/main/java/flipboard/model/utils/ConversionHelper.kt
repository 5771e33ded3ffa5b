/*
 * Maps each feed item to a magazine with its remote id, title and available image, keeping the
 * order.
 */
package flipboard.model.utils

import flipboard.model.FeedItem
import flipboard.model.Magazine

/** Converts between model types. */
object ConversionHelper {
    @JvmStatic
    fun feedItemListToMagazineList(items: List<FeedItem>): List<Magazine> = items.map { Magazine(it.remoteid, it.title, it.availableImage) }
}
