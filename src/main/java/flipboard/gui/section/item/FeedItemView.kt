/*
 * The contract between a feed and its cards: implementers must supply getItem, getView and bind,
 * and every other method has a default, so a card overrides only what it supports.
 */
package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

/** A card of a section's feed: shows one item of the section. */
interface FeedItemView {
    fun getItem(): FeedItem?
    fun getView(): View
    fun bind(section: Section, item: FeedItem)
    /** Sets the click listener of the card's action at [index] (0: the first action). */
    fun setActionClickListener(index: Int, onClickListener: View.OnClickListener) {}
    /** Leaves [topOffset] free at the top; returns whether the card did. */
    fun setTopOffset(topOffset: Int) = false
    fun isFullWidth() = false
    fun isFullBleed() = false
    fun onIndexChanged(index: Int) = false
    /**
     * Defaults to true, unlike the other flags.
     */
    fun supportsActions() = true
    fun isSelectedAt(index: Int) = false
    fun isSticky() = false
    fun canRemoveItem(index: Int) = false
    fun isExpanded() = false
}
