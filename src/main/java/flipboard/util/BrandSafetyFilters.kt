/*
 * Decides which feed items may be shown next to each other and next to ads. Items pass four lazy
 * steps in order: a check against the last regular preceding group, a check of the item (or, for a
 * group item, all of its children) against that group, an ad/non-ad bookkeeping step, and an ad
 * pairing check. The `precedingGroup`, `nonAdItems` and `ad` variables are captured by the lambdas
 * and shared across items. Because the sequence is lazy, each item runs through every step before
 * the next one starts.
 */
package flipboard.util

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/**
 * Traverses the sequence of FeedItems, and decides which ones to show / discard taking into
 * consideration brand safety rules.
 */
fun Sequence<FeedItem>.filterForInternalListBrandSafety(precedingGroups: List<Group>): Sequence<FeedItem> {
    // Assigned only after the lambdas are built, but before the sequence is consumed, so every
    // lambda reads the final value.
    var precedingGroup: Group? = null
    // Grows with each non-ad item that reaches the caching step, including ones later dropped by
    // the ad check.
    val nonAdItems = mutableListOf<FeedItem>()
    // Most recent item carrying brand safety keys, whether or not it passed its own ad check.
    var ad: FeedItem? = null
    val matchesPrecedingGroups: (FeedItem) -> Boolean = { item ->
        BrandSafety.matchesPrecedingGroup(item, precedingGroup)
    }

    // A group item passes only if it has a non-null child list and every child is safe; an empty
    // child list passes because `all` is true on no elements.
    val matchesSectionContext: (FeedItem) -> Boolean = { item ->
        if (item.isGroup) {
            val itemGroups = item.items
            itemGroups != null && itemGroups.all { groupItem ->
                BrandSafety.isBrandSafeInGroup(groupItem, precedingGroup)
            }
        } else {
            BrandSafety.isBrandSafeInGroup(item, precedingGroup)
        }
    }


    // Runs before `filterAdWithBucket` for the same item, so an ad is already cached when its own
    // check runs.
    val buildAdCache: (FeedItem) -> Unit = { item ->
        if (item.adHolder?.brandSafetyKeys !== null) {
            ad = item
        } else nonAdItems.add(item)
    }

    val filterAdWithBucket: (FeedItem) -> Boolean = filterAdWithBucket@{ item ->
        val adHolder = item.adHolder
        val brandSafetyKeys = adHolder?.brandSafetyKeys
        if (brandSafetyKeys != null) {
            // An ad is checked against every non-ad item seen so far, not against items that come
            // later.
            nonAdItems.all { nonAdItem ->
                BrandSafety.isBrandSafeWithAd(nonAdItem, adHolder.ad, brandSafetyKeys)
            }
        } else {
            // A non-ad item is checked only against the latest cached ad, and only when that ad
            // has both a flint ad and keys; otherwise it passes.
            val latestAdKeys = ad?.adHolder?.brandSafetyKeys
            ad?.flintAd?.let { flintAd ->
                if (latestAdKeys != null && !BrandSafety.isBrandSafeWithAd(item, flintAd, latestAdKeys)) {
                    return@filterAdWithBucket false
                }
            }
            true
        }
    }

    // The most relevant group is the last REGULAR group, found by looping the list backwards
    precedingGroup = precedingGroups.lastOrNull { it.pageType == Group.PageType.REGULAR }

    // The filter order matters: items rejected by the group checks never enter the ad cache.
    return filter(matchesPrecedingGroups).filter(matchesSectionContext)
            .onEach(buildAdCache)
            .filter(filterAdWithBucket)
}
