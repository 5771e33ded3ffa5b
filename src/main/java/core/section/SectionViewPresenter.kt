/*
 * Drives one section's feed list. onCreate wires the list, pull-to-refresh and an end-of-list
 * trigger to the section fetcher, and subscribes to the section's item events on the main thread.
 * It then shows cached items or starts a first fetch. viewTypeOf picks a card kind from the item
 * and the page size, the adapter builds and sizes a view for each kind, and binding adds the taps.
 * onDestroy drops the event subscription.
 */
package core.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.CoverTileLayout
import flipboard.gui.section.ItemClickHandler
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.header.TopicHeaderView
import flipboard.gui.section.item.CarouselItemView
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.FeedItemView2
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.toValidItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.toolbox.DisplayUtil
import flipboard.util.FullBleedChecker
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

/**
 * A section's feed: its items from the server as cards in a list that refreshes when pulled and
 * loads more at its end. Cards on screen are made active while the page is. [showHeader] puts a
 * topic's header on top; [fullBleedCards] lets items with a large enough image fill the page.
 */
class SectionViewPresenter(
    private val activity: FlipboardActivity,
    private val viewModel: SectionActivity.SectionViewModel,
    private val section: Section,
    private val navFrom: String,
    private val showHeader: Boolean,
    private val fullBleedCards: Boolean,
    isSubscribable: Boolean,
) {
    private val wrapper = ActivePageRecyclerViewWrapper(activity)
    private val adapter = Adapter()
    /**
     * Snapshot of section.items taken by showItems; the adapter reads only this list, so section
     * changes show only after the next snapshot.
     */
    private var items: List<FeedItem> = emptyList()
    private var subscription: Disposable? = null
    /**
     * A getter, read again on every adapter call: a header row exists only when showHeader is set
     * and the section's type is topic, and it shifts every item down one position.
     */
    private val hasHeader get() = showHeader && section.sectionType == "topic"

    fun getView(): View = wrapper

    fun getItems(): List<FeedItem>? = items

    /**
     * Must run before the list is used: the layout manager and adapter are attached first, then
     * the listeners that rely on them.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        wrapper.recyclerView.layoutManager = LinearLayoutManager(activity)
        wrapper.recyclerView.adapter = adapter
        wrapper.attachListeners()
        // A pull asks for new items; the spinner stops when the section's next non-emission event
        // arrives below.
        wrapper.swipeRefreshLayout.setOnRefreshListener { SectionFetcher.fetchNew(section, true) }
        wrapper.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // With 20 rows, this fires once row index 17 is visible. It runs on every scroll
                // step in that zone, so the fetcher may be asked several times.
                if (last >= adapter.itemCount - 3) SectionFetcher.fetchMore(section)
            }
        })
        subscription = section.itemEventBus.events().observeOn(AndroidSchedulers.mainThread()).subscribe {
            // Single ItemEmitted events are ignored; any other event ends the refresh spinner and
            // redraws the whole list from a new snapshot.
            if (it !is Section.SectionItemEvent.ItemEmitted) {
                wrapper.swipeRefreshLayout.isRefreshing = false
                showItems()
            }
        }
        // Cached items show at once; otherwise the list stays empty until the first fetch produces
        // an event.
        if (section.hasItems) showItems() else SectionFetcher.fetchNew(section)
    }

    private fun showItems() {
        // toList copies, so the count the adapter reports cannot change under it until the next
        // snapshot and notify.
        items = section.items.toList()
        adapter.notifyDataSetChanged()
    }

    /** Makes the cards on screen active or not, as the page is shown or hidden ([fromLifecycle]: by pause and resume). */
    fun setActive(active: Boolean, fromLifecycle: Boolean) {
        wrapper.setPageActive(active)
    }

    /** Back from another screen: loads the items again when they could not be loaded before. */
    fun onRestart() {
        if (!section.hasItems) SectionFetcher.fetchNew(section)
    }

    fun onDestroy() {
        subscription?.dispose()
    }

    /** Which card shows [item] on a page of [width] x [height] px. */
    internal fun viewTypeOf(item: FeedItem, width: Int, height: Int): Int {
        val image = item.availableImage?.let { ValidImage.create(it.largestAvailableUrl, it.original_width, it.original_height) }
        // Order matters: the type strings are checked first, then the video and section flags, and
        // only what remains can be full bleed. For example, a video with a large image still gets
        // TYPE_VIDEO.
        return when {
            item.type == "sectionCover" -> TYPE_COVER
            item.type == "followDiscovery" -> TYPE_FOLLOW_DISCOVERY
            item.type == "coverTile" -> TYPE_COVER_TILE
            item.isVideo -> TYPE_VIDEO
            item.isSection -> TYPE_SECTION_LINK
            // Needs the option on, a valid item and the checker's approval for this image and page
            // size; a null from an invalid item counts as no.
            fullBleedCards && item.toValidItem()?.let { FullBleedChecker.canShowFullBleed(it, image, width, height) } == true -> TYPE_FULL_BLEED
            else -> TYPE_CAROUSEL
        }
    }

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        /**
         * Before the first layout the wrapper measures 0, so the display width stands in; the
         * height below falls back to the screen height the same way.
         */
        private fun pageWidth() = wrapper.width.takeIf { it > 0 } ?: activity.resources.displayMetrics.widthPixels
        private fun pageHeight() = wrapper.height.takeIf { it > 0 } ?: DisplayUtil.getScreenHeight()

        override fun getItemCount() = items.size + if (hasHeader) 1 else 0

        override fun getItemViewType(position: Int) =
            if (hasHeader && position == 0) TYPE_HEADER else viewTypeOf(itemAt(position), pageWidth(), pageHeight())

        private fun itemAt(position: Int) = items[if (hasHeader) position - 1 else position]

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val inflater = LayoutInflater.from(activity)
            // Header, tile, video, full-bleed and carousel cards are built in code; the rest are
            // inflated with the parent for layout params but not attached.
            val view = when (viewType) {
                TYPE_HEADER -> TopicHeaderView(activity)
                TYPE_COVER -> inflater.inflate(R.layout.section_cover, parent, false)
                TYPE_FOLLOW_DISCOVERY -> inflater.inflate(R.layout.follow_discovery_list, parent, false)
                TYPE_SECTION_LINK -> inflater.inflate(R.layout.section_link_item, parent, false)
                TYPE_COVER_TILE -> CoverTileLayout(activity)
                TYPE_VIDEO -> VideoItemView(activity)
                TYPE_FULL_BLEED -> FeedItemView2(activity).apply { allowAutoPlay = true }
                else -> CarouselItemView(activity).apply { allowAutoPlay = true; canFullBleed = fullBleedCards }
            }
            // Header and section links wrap their content. A carousel card takes half the page
            // height, e.g. 900 px on an 1800 px page, and every other card fills a page.
            val height = when (viewType) {
                TYPE_HEADER, TYPE_SECTION_LINK -> ViewGroup.LayoutParams.WRAP_CONTENT
                TYPE_CAROUSEL -> pageHeight() / 2
                else -> pageHeight()
            }
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val view = holder.itemView
            // Dispatch is by the view's class, matching the types made in onCreateViewHolder; the
            // header and the tile return before the generic bind.
            if (view is TopicHeaderView) {
                val subsections = section.meta.subsections?.mapNotNull { it.toValidSectionLink() }
                // A tapped subsection is found or added among the user's sections and opened with
                // this feed's navFrom.
                view.bindSection(section, null, navFrom, subsections, viewModel.topicSavedState) {
                    SectionNavigator.forSection(FlipboardManager.instance.user.findOrCreateSection(it.remoteId, it.type, it.title, "flipboard", null, false)).open(activity, navFrom)
                }
                return
            }
            val item = itemAt(position)
            if (view is CoverTileLayout) {
                view.headerView.text = item.title
                view.subheaderView.text = item.strippedExcerptText
                // Scrolls to the row after the tile; the position is read at tap time, so it is
                // current even if rows moved since binding.
                view.continueButton.setOnClickListener { wrapper.recyclerView.smoothScrollToPosition(holder.bindingAdapterPosition + 1) }
                return
            }
            (view as FeedItemView).bind(section, item)
            // Item cards open their item; a cover and the suggestions have their own taps.
            val valid = item.toValidItem()
            // The >= test relies on the numbering in the companion object, so renumbering the
            // types changes which cards open their item.
            if (valid != null && holder.itemViewType >= TYPE_VIDEO) {
                view.setOnClickListener { ItemClickHandler.handleClick(valid, section, holder.bindingAdapterPosition, activity, false, it, navFrom) }
            }
        }
    }

    companion object {
        internal const val TYPE_HEADER = 0
        internal const val TYPE_COVER = 1
        internal const val TYPE_FOLLOW_DISCOVERY = 2
        internal const val TYPE_COVER_TILE = 3
        internal const val TYPE_VIDEO = 4
        internal const val TYPE_SECTION_LINK = 5
        internal const val TYPE_FULL_BLEED = 6
        internal const val TYPE_CAROUSEL = 7
    }
}
