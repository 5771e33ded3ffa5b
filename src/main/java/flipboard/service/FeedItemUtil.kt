package flipboard.service

import flipboard.model.FeedItem

/** Helpers for items found in a section. */
object FeedItemUtil {
    /** The item that a wrapper item stands for (its main item), or the item itself. */
    @JvmStatic
    fun resolve(item: FeedItem?): FeedItem? = item?.primaryItem
}
