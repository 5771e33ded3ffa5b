/*
 * A feed item view that shows up to five community header cards, which are created once at
 * inflation. bind fills the cards from the item's sub-items, preferring those whose known section
 * does not have isFollowedOrAuthor set. A single shared iterator feeds both that first fill and
 * the later refills. When a card's follow callback fires, the card fades out and is rebound with
 * the next item from the same iterator. onMeasure hides any card that does not fit in the height,
 * and trackShown logs usage and stamps the section's last-shown time.
 */
package flipboard.gui.community

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import flipboard.app.R
import app.view.tracking.SectionViewUsageTracking
import flipboard.gui.BaseItemView
import flipboard.gui.bindView
import flipboard.gui.lazyDimen
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.item.FeedItemView
import flipboard.model.FeedItem
import flipboard.model.ItemFromServer
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.Locale

class FollowDiscoveryListView(context: Context, attrs: AttributeSet) : BaseItemView(context, attrs), FeedItemView, SectionViewUsageTracking {

    private val headerContainer: View by bindView(R.id.header_container)
    private val headerTextView: TextView by bindView<TextView>(R.id.header_text)
    private val subHeaderTextView: TextView by bindView<TextView>(R.id.sub_header_text)
    /**
     * Holds exactly five cards after onFinishInflate; bind, layout and measure walk them in the
     * same order, so the first card is topmost.
     */
    private val cardViews = mutableListOf<CommunityHeaderView>()
    private var item: FeedItem? = null
    private var section: Section? = null
    private val childViewMargin: Int by lazyDimen(R.dimen.follow_discovery_child_margin)
    private val space: Int by lazyDimen(R.dimen.follow_discovery_space)
    /**
     * Goes up by one for every card on every bind, hidden cards included, and is never reset.
     */
    private var displayedCount = 0
    var sectionViewUsageTracker: SectionUsageTracker? = null

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        headerTextView.text = context.getString(R.string.follow_discovery_header)
        subHeaderTextView.text = context.getString(R.string.follow_discovery_sub_header)

        // Items whose section is already known and flagged are left out; if none remain, all items are used
        val followList = item.items?.filter {
            val i: ItemFromServer = it
            // Looks the item up by remoteid among the current user's sections; an item with no
            // matching section stays in the list.
            val existingSection = FlipboardManager.instance.user.findSectionById(i.remoteid)
            if (existingSection != null && existingSection.isFollowedOrAuthor) {
                false
            } else {
                true
            }
        }

        val nextItem = FollowItemIterator(
            if (followList.isNullOrEmpty()) {
                item.items?.iterator()
            } else {
                followList.iterator()
            })

        // Only cards that get an item become visible; the rest are GONE, so a reused view shows no
        // card of the item it had before.
        cardViews.forEach { card ->
            val item = nextItem()
            if (item != null) {
                card.visibility = View.VISIBLE
                card.bindFeedItem(item, section)
                // Replaced on every bind, so a recycled card's follow callback uses the new
                // iterator and section.
                card.onFollow = FollowAction(card, this@FollowDiscoveryListView, nextItem, section)
            } else {
                card.visibility = View.GONE
            }
            displayedCount += 1
        }
    }

    /**
     * Run with the card that was followed. It takes the next item and, only if there is one, fades
     * the card to transparent over 300 ms after a 500 ms delay.
     */
    private class FollowAction(itemView: CommunityHeaderView, view: FollowDiscoveryListView, private val iterator: FollowItemIterator, val section: Section) :
            (CommunityHeaderView) -> Unit {

        override fun invoke(itemView: CommunityHeaderView) {
            iterator()?.let { item ->
                itemView.apply {
                    animate()
                            .alpha(0f).setStartDelay(500)
                            .setDuration(300)
                            .setInterpolator(AccelerateDecelerateInterpolator())
                            .setListener(FollowAnimationEndListener(item, this@FollowAction, this@apply))
                            .start()
                }
            }
        }

        private class FollowAnimationEndListener internal constructor(
                private val item: FeedItem,
                private val action: FollowAction,
                private val itemView: CommunityHeaderView
        ) : AnimatorListenerAdapter() {

            /**
             * Binds the new item with the section captured when the action was created, then fades
             * back in after another 500 ms delay. Clearing the listener stops this end handler
             * from firing again when the fade-in ends.
             */
            override fun onAnimationEnd(animation: Animator) {
                itemView.apply {
                    bindFeedItem(item, action.section)
                    animate()
                            .alpha(1f)
                            .setDuration(300)
                            .setInterpolator(AccelerateDecelerateInterpolator())
                            .setListener(null).setStartDelay(500).start()
                }
            }
        }
    }

    /**
     * Turns a nullable iterator into a function that returns null once nothing is left, so callers
     * need no hasNext check.
     */
    private class FollowItemIterator(private val iterator: Iterator<FeedItem>?) : () -> FeedItem? {
        override fun invoke(): FeedItem? {
            return if (iterator != null && iterator.hasNext()) {
                iterator.next()
            } else {
                null
            }
        }
    }

    override fun trackShown(shown: Boolean): Boolean {
        val feedItem = item
        // Usage is logged only when the view is shown and an item is bound; a null insert index is
        // reported as 12.
        if (shown && feedItem != null) {
            sectionViewUsageTracker?.trackUsage(section, feedItem, "pageboxList", "recommended_topics", feedItem?.itemInsertIndex ?: 12)
        }
        // The last-shown time is stamped whenever the view is shown, even with no item bound; the
        // argument is returned unchanged.
        if (shown) {
            section?.meta?.setLastShownFollowDiscoveryTimeMillis(System.currentTimeMillis())
        }
        return shown
    }

    override fun getItem(): FeedItem? {
        return item
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // bind later overwrites this with the header string, so the uppercased title shows only
        // before the first bind.
        headerTextView.text = context.getString(R.string.follow_discovery_title).uppercase(Locale.getDefault())
        headerTextView.visibility = View.VISIBLE

        // Each card gets childViewMargin at top and bottom, with space added to the first card's
        // top, and starts GONE until bind gives it an item.
        for (i in 1..5) {
            val card = CommunityHeaderView(context)
            cardViews.add(card)
            addView(card)
            var childMargin = childViewMargin
            if (i == 1) {
                childMargin += space
            }
            val params = card.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(params.leftMargin, childMargin, params.rightMargin, childViewMargin)
            card.layoutParams = params
            card.visibility = View.GONE
        }
    }

    override fun setActionClickListener(index: Int, onClickListener: OnClickListener) {

    }

    override fun canRemoveItem(index: Int): Boolean {
        return false
    }

    override fun getView(): View {
        return this
    }

    override fun isExpanded(): Boolean {
        return false
    }

    /**
     * Stacks the header and then each card from the top padding, centered between the horizontal
     * paddings; the value layoutVertically returns moves top down.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = paddingTop
        val left = paddingLeft
        val right = r - l - paddingRight

        top += BaseItemView.layoutVertically(headerContainer, top, left, right, Gravity.CENTER)
        cardViews.forEach { card ->
            top += BaseItemView.layoutVertically(card, top, left, right, Gravity.CENTER)
        }
    }

    /**
     * Always reports the full given width and height, then fits the header and cards into the
     * height left after padding.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        var heightLeft = height - paddingTop - paddingBottom

        measureChildView(headerContainer, widthMeasureSpec, heightMeasureSpec)
        heightLeft -= BaseItemView.heightWithMargins(headerContainer)
        // Cards that no longer fit in the remaining height are hidden
        cardViews.forEach { card ->
            measureChildWithMargins(card, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val cardHeight = BaseItemView.heightWithMargins(card)
            // A card stays visible only if it already was and fits in the remaining height. With
            // 400 px left and 150 px cards, two fit and the third is hidden with 100 px to spare.
            // A card hidden here stays GONE until the next bind shows it again.
            if (card.visibility == View.VISIBLE && heightLeft >= cardHeight) {
                heightLeft -= cardHeight
            } else {
                card.visibility = View.GONE
            }
        }

        setMeasuredDimension(width, height)
    }
}
