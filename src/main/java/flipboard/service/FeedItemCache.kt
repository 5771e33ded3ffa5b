/*
 * Keeps up to 200 feed items in memory, evicting the least recently used, keyed by section remote
 * ID and item ID.
 */
package flipboard.service

import android.util.LruCache
import flipboard.model.FeedItem

/**
 * LRU (Least Recently Used) cache for storing [FeedItem]s.
 *
 * The [cacheKey] format is: "[Section.remoteId]|[FeedItem.id]".
 */
object FeedItemCache {

    private val cache = LruCache<String, FeedItem>(200)

    private fun cacheKey(sectionRemoteId: String?, itemId: String): String {
        return listOf(sectionRemoteId, itemId).joinToString("|")
    }

    @JvmStatic
    fun put(section: Section?, item: FeedItem) {
        // Items without an ID are not cached; a null section gives the key "null|id", which get
        // matches when it is passed a null remote ID.
        item.id?.let { cache.put(cacheKey(section?.remoteId, it), item) }
    }

    @Suppress("HasPlatformType")
    operator fun get(sectionRemoteId: String?, itemId: String): FeedItem? =
            cache[cacheKey(sectionRemoteId, itemId)]
}
