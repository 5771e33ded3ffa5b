/*
 * Builds a vertical list of playable videos that come after a given feed item in a section, and
 * routes taps in that list to playback, item options, likes and section navigation. The init block
 * picks the section, builds one listener shared by the adapter, and sets up the RecyclerView with
 * a divider decoration. subscribeToSection must be called before videos appear. It listens to the
 * section's item events, appends videos as items are emitted, rebuilds the whole list when a fetch
 * finishes incomplete, and then either builds from cached items or starts a fetch. setItem moves
 * the anchor item and rebuilds, and unsubscribe disposes the event subscription.
 */
package flipboard.activities

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.feed.FeedItemViews
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoUrlItem
import flipboard.model.toVideoItem
import flipboard.service.ConfigLoader
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.toolbox.TextFormatter
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.cleanTitle
import flipboard.toolbox.getAttrColor
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindTo
import flipboard.util.CommentPermissions
import flipboard.util.ItemActions
import flipboard.util.ThanksManager
import io.reactivex.rxjava3.disposables.Disposable

class VideoModuleView(private val activity: FlipboardActivity, originSection: Section, private val navFrom: String, private var item: FeedItem?) {
    /**
     * Read once from the item passed to the constructor, so later setItem calls never change which
     * section is used.
     */
    private val moreStoriesLink: FeedSectionLink?
    private val section: Section
    private val listener: ModuleActionListener
    private val adapter: VideoModuleAdapter
    /**
     * Null until subscribeToSection runs; unsubscribe is a no-op before then.
     */
    private var subscription: Disposable? = null
    val recyclerView: RecyclerView

    interface ModuleActionListener : FeedItemViews.ActionListener {
        fun onSectionLinkClick(link: ValidSectionLink)
        fun onItemPlay(item: ValidItem<FeedItem>, itemView: View)
        fun onMediaPlayerOpened()
        fun onRefresh()
    }

    init {
        moreStoriesLink = item?.moreStoriesSectionLink
        // sections without the video icon use the item's more-stories section instead, when it has one
        section = if (originSection.meta.videoIcon || moreStoriesLink == null) {
            originSection
        } else {
            Section(moreStoriesLink)
        }

        listener = object : ModuleActionListener {
            override fun onRefresh() {
                SectionFetcher.fetchNew(section, true)
            }

            override fun onItemPlay(item: ValidItem<FeedItem>, itemView: View) {
                // Playback uses the chosen section's remoteId, which may be the more-stories
                // section rather than the origin section.
                ItemActions.openVideo(activity, section.remoteId, item.id, item.legacyItem, null, navFrom, true, true, UsageEvent.PlaybackStartMethodData.item.name)
            }

            override fun onMediaPlayerOpened() {
                ThanksManager.requireThanksLogin(activity, UsageEvent.MethodEventData.feed_module, "media_player")
            }

            // The flags are ignored here; the overflow button and the action button open the same
            // item options menu.
            override fun onOverflowClicked(item: FeedItem, overflowButton: View, itemView: View, shouldDismissItem: Boolean, shouldStartIntent: Boolean) {
                CommentPermissions.showItemOptions(activity, item, section, "media_player")
            }

            override fun onActionClicked(item: FeedItem, itemView: View) {
                CommentPermissions.showItemOptions(activity, item, section, "media_player")
            }

            override fun onLikeClicked(item: FeedItem, itemForLikes: FeedItem) {
                CommentPermissions.toggleLike(activity, section, item, itemForLikes, "media_player")
            }

            override fun onSectionLinkClick(link: ValidSectionLink) {
                SectionNavigator.forSectionLink(link).open(activity, "media_player")
            }
        }
        adapter = VideoModuleAdapter(listener)


        recyclerView = RecyclerView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(activity.getAttrColor(R.attr.backgroundDefault))
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            adapter = this@VideoModuleView.adapter
            addItemDecoration(DividerDecoration())
        }
    }

    /**
     * Returns the item only when it converts to a VideoUrlItem, its URL has a parseable path, its
     * source domain is not youtube.com, and the path ends with a configured extension; every other
     * case returns null.
     */
    private fun convertToVideoUrlItem(item: FeedItem): VideoUrlItem<FeedItem>? {
        val video = item.toVideoItem(false)
        if (video is VideoUrlItem<*>) {
            val videoItem = video as VideoUrlItem<FeedItem>
            val videoUrlPath = Uri.parse(videoItem.videoUrl)?.path

            if (videoUrlPath != null && videoItem.sourceDomain != "youtube.com") {
                // check if video url has a supported file extension
                val hasAllowedVideoFileExtension = ConfigLoader.loadConfig().allowedVideoFileExtensions.any {
                    videoUrlPath.endsWith(it)
                }

                if (hasAllowedVideoFileExtension) {
                    return videoItem
                }
            }
        }
        return null
    }

    private fun buildVideoList() {
        val sectionItems = arrayListOf<FeedItem>()
        // Flattens the section: an item that has child items contributes those children, otherwise
        // the item itself.
        for (sectionItem in section.items) {
            val sectionItemCandidates = sectionItem.items ?: listOf(sectionItem)
            for (sectionItemCandidate in sectionItemCandidates) {
                sectionItems.add(sectionItemCandidate)
            }
        }

        // indexOfFirst gives -1 when item is null or not found, so the sublist then starts at 0
        // and every flattened item is a candidate. With 5 items and the current one at index 2,
        // only indices 3 and 4 remain. If it is last, the list is empty.
        val currentItemIndex = sectionItems.indexOfFirst { it == item }
        val moreItems = sectionItems.subList(currentItemIndex + 1, sectionItems.size)

        val videoItems = arrayListOf<VideoUrlItem<FeedItem>>()
        for (candidate in moreItems) {
            var videoItem: VideoUrlItem<FeedItem>? = null
            // Only items that the section cannot pick are checked for video; the rest are left
            // out.
            if (!section.canPick(candidate)) {
                videoItem = convertToVideoUrlItem(candidate)
            }
            if (videoItem != null) {
                videoItems.add(videoItem)
            }
        }

        // Uses the formatted "more videos from" string with the cleaned title, and falls back to
        // the generic string when the title or its cleaned form is null.
        val title = if (section.title != null) {
            val term = section.title?.cleanTitle()
            term?.let { TextFormatter.format(activity.getString(R.string.more_videos_from_format), it) } ?: activity.getString(R.string.more_videos)
        } else {
            activity.getString(R.string.more_videos)
        }
        // Replaces the adapter's whole content, unlike the incremental addItem calls made from the
        // event stream.
        adapter.setItems(item, videoItems, title)
    }

    private fun refreshVideos() {
        // With cached items the list is rebuilt at once; otherwise a fetch is started, and its
        // events reach the subscription below.
        if (section.items.isNotEmpty()) {
            buildVideoList()
        } else {
            SectionFetcher.fetchNew(section, false)
        }
    }

    fun subscribeToSection() {
        val observer = ObserverAdapter<Section.SectionItemEvent>()
        // The subscription is set up before refreshVideos runs, so items emitted by the fetch it
        // starts are not missed.
        section.itemEventBus.events()
                .applySchedulers()
                .doOnNext { itemUpdate ->
                    when (itemUpdate) {
                        is Section.SectionItemEvent.ItemEmitted -> {
                            // Emitted items are appended in arrival order without a position check
                            // against the current item; the current item itself and pickable items
                            // are skipped, and children are flattened as in buildVideoList.
                            if (!section.canPick(itemUpdate.item) && itemUpdate.item != item) {
                                val items = itemUpdate.item.items ?: listOf(itemUpdate.item)
                                for (item in items) {
                                    val videoUrlItem = convertToVideoUrlItem(item)
                                    if (videoUrlItem != null) {
                                        adapter.addItem(videoUrlItem)
                                    }
                                }
                            }
                        }

                        is Section.SectionItemEvent.Finished -> {
                            // An incomplete finish triggers a full rebuild from section.items; a
                            // complete finish keeps the list built from the emitted items.
                            if (!itemUpdate.isComplete) {
                                buildVideoList()
                            }
                        }
                        else -> Unit
                    }
                }.bindTo(recyclerView).subscribeWith(observer)
        subscription = observer
        refreshVideos()
    }

    fun unsubscribe() {
        subscription?.dispose()
    }

    /**
     * Changes the anchor item while keeping the section chosen at construction, then rebuilds or
     * fetches and jumps back to the top.
     */
    fun setItem(item: FeedItem?) {
        this.item = item
        refreshVideos()
        recyclerView.scrollToPosition(0)
    }

    /**
     * Adds a top gap of item_spacing pixels above every row except adapter position 0, and fills
     * that gap with a separator-colored bar.
     */
    inner class DividerDecoration : RecyclerView.ItemDecoration() {
        private val spacing: Int = activity.resources.getDimensionPixelSize(R.dimen.item_spacing)
        private val dividerPaint: Paint = Paint().apply {
            color = activity.getAttrColor(R.attr.separatorColor)
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val childPosition = parent.getChildAdapterPosition(view)
            // A view whose adapter position is unknown (-1) is not 0, so it still gets the gap.
            outRect.set(0, if (childPosition == 0) 0 else spacing, 0, 0)
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                val childPosition = parent.getChildAdapterPosition(child)

                // skip divider for the first item
                if (childPosition > 0) {
                    val right = parent.width.toFloat()
                    // The bar ends at the child's top minus its top margin and is spacing tall.
                    // For example, spacing 8, top 200 and margin 0 draw from y 192 to 200.
                    val bottom = (child.top - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin).toFloat()
                    val left = 0f
                    c.drawRect(left, bottom - spacing, right, bottom, dividerPaint)
                }
            }
        }
    }
}
