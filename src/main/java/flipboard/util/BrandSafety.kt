/*
 * Decides whether a feed item may follow a page of items. The item must not repeat one already on
 * that page. Its topic tags must also avoid every topic blocked by the brand-safety keys of the
 * ads on that page.
 */
package flipboard.util

import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem

/** The brand-safety rules for placing items after a page and next to ads. */
object BrandSafety {
    /** An item fits after [group] unless the group already shows it. */
    fun matchesPrecedingGroup(item: FeedItem, group: Group?) = item.id == null || group == null || group.items.none { it.id == item.id }

    /** An item is safe after [group] when it is safe with every ad on that page. */
    fun isBrandSafeInGroup(item: FeedItem, group: Group?) = group?.items.orEmpty().all { g ->
        val holder = g.adHolder
        // Items without an ad holder or without keys set no limit, so a page with no ads accepts
        // any item. An item with no topic tags is always safe.
        val keys = holder?.brandSafetyKeys
        keys == null || isBrandSafeWithAd(item, holder.ad, keys)
    }

    /** An item is safe with [ad] when none of its topics is one that the ad's [keys] block. */
    fun isBrandSafeWithAd(item: FeedItem, ad: Ad, keys: BrandSafetyKeys) = item.relatedTopicTags.orEmpty().none { it in keys.blockedTopics }
}
