/*
 * Turns content groups into a flat list of row models and serves them to a RecyclerView, one view
 * holder per row kind. buildRows fills the rows list, which can hold section headers, video
 * carousels, category and publisher grids, and a subscription prompt. The adapter callbacks then
 * read that list by position. getItemViewType returns a RowType ordinal, and onCreateViewHolder
 * indexes RowType.values() with it, so the two must stay in step. The rows list and the
 * subscriptionCtaVisible flag are shared state: buildRows reads the flag, and
 * removeSubscriptionCta changes both the flag and the list.
 */
package flipboard.tv

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.model.ConfigSection
import flipboard.model.FlipboardTvContentGroup
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink
import flipboard.model.toVideoItem
import flipboard.service.ConfigLoader
import flipboard.service.Section
import flipboard.tv.RowType.GROUP_HEADER
import flipboard.tv.RowType.ITEM_CAROUSEL_LARGE
import flipboard.tv.RowType.ITEM_CAROUSEL_SMALL
import flipboard.tv.RowType.MODULE_SUBSCRIPTION_CTA
import flipboard.tv.RowType.PUBLISHER_GRID_ROW
import flipboard.tv.RowType.SECTION_GRID_ROW
import flipboard.tv.RowType.SECTION_ROW
import flipboard.util.ThanksManager

class TvRowAdapter(
    private val context: Context,
    private val eventHandler: TvHomeView.TvHomeEventHandler,
) : RecyclerView.Adapter<TvViewHolder>() {

    /**
     * This is the single source for the count, the view type and the bound data of every position;
     * buildRows replaces it wholesale.
     */
    private val rows = mutableListOf<TvListItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        when (val rowType = RowType.values()[viewType]) {
            GROUP_HEADER -> GroupHeaderViewHolder(parent, eventHandler)
            // Both carousel sizes share one holder, which is given rowType to tell large from
            // small.
            ITEM_CAROUSEL_LARGE, ITEM_CAROUSEL_SMALL -> CarouselViewHolder(
                parent,
                eventHandler,
                rowType,
            )
            SECTION_GRID_ROW -> SectionGridViewHolder(parent, eventHandler)
            PUBLISHER_GRID_ROW -> PublisherGridViewHolder(parent, eventHandler)
            SECTION_ROW -> SectionRowViewHolder(parent, eventHandler)
            MODULE_SUBSCRIPTION_CTA -> SubscriptionCtaViewHolder(parent, eventHandler)
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }

    override fun onBindViewHolder(holder: TvViewHolder, position: Int) {
        holder.bind(rows[position])
    }

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int) = rows[position].viewType.ordinal

    /**
     * This runs once, when the adapter is constructed. If a takeover should show, &&
     * short-circuits and shouldShowInFeedCta is never called. Otherwise, a true answer also
     * records the in-feed CTA as seen, so building the adapter counts as one showing.
     */
    private var subscriptionCtaVisible = !ThanksManager.shouldShowTakeover() && run {
        val shouldShow = ThanksManager.shouldShowInFeedCta()
        if (shouldShow) {
            ThanksManager.setInFeedCtaLastSeen()
        }
        shouldShow
    }

    /**
     * The flag is cleared so later buildRows calls skip the CTA group. Callers should call this
     * only while a SubscriptionCtaRow is present, since indexOfFirst yields -1 otherwise.
     */
    fun removeSubscriptionCta() {
        subscriptionCtaVisible = false
        val index = rows.indexOfFirst { it is SubscriptionCtaRow }
        rows.removeAt(index)
        notifyItemRemoved(index)
    }

    fun buildRows(
        contents: List<FlipboardTvContentGroup>,
        feedSections: List<Section>,
        configSections: List<ConfigSection>?,
    ) {
        rows.clear()
        // Collects the URLs already placed in earlier carousels, so that later sections skip
        // videos that were already shown.
        val usedItemUrls = mutableSetOf<String?>()
        contents.forEachIndexed { index, item ->
            val groupRemoteId = item.remoteId
            val subhead = item.subhead
            // The branches are checked in order. A group with both a remoteId and a subhead
            // becomes a video carousel. A group matching no branch adds no rows.
            when {
                item.groupId == "subscriptionCta" -> if (subscriptionCtaVisible) {
                    rows += SubscriptionCtaRow()
                }
                groupRemoteId != null -> {
                    // Video items from this section
                    val section = feedSections.firstOrNull { it.matchesRemoteId(groupRemoteId) }
                    section?.let {
                        // The sequence is lazy, so filtering stops once the configured maximum is
                        // reached. For example, with a maximum of 10 and 30 videos of which 5 are
                        // already used, the first 10 unused non-YouTube videos are kept.
                        val videoItems = section.items.asSequence()
                            .filter { item ->
                                item.isVideo &&
                                    !usedItemUrls.contains(item.sourceURL) &&
                                    item.sourceDomain != "youtube.com"
                            }
                            .map { item -> item.toVideoItem(false) }
                            .take(ConfigLoader.loadConfig().flipboardTVMaxItemsToShow)
                            .toList()
                        // A section with no qualifying videos adds neither a header nor a
                        // carousel.
                        if (videoItems.isNotEmpty()) {
                            usedItemUrls += videoItems.map { item -> item.sourceUrl }
                            val sectionTitle = section.title ?: context.getString(
                                R.string.placeholder_title,
                            )
                            val sectionRemoteId = section.remoteId
                            val sectionLink = ValidSectionLink(
                                sectionRemoteId,
                                title = sectionTitle,
                            )
                            rows += GroupHeaderItem(sectionTitle, sectionLink)
                            // index counts content groups, not rows. If the first group is the CTA
                            // or a grid, every carousel is small.
                            val videoRowStyle = if (index == 0) {
                                ITEM_CAROUSEL_LARGE
                            } else {
                                ITEM_CAROUSEL_SMALL
                            }
                            rows += VideoListItem(videoItems, sectionRemoteId, videoRowStyle)
                        }
                    }
                }
                // Grids are built from configSections. A null list, or one with no sections in
                // this subhead group, adds nothing.
                subhead != null -> {
                    // Section grid or publisher grid
                    val subheadSections =
                        configSections?.filter { configSection -> configSection.isInSubheadGroup(subhead) }
                    if (!subheadSections.isNullOrEmpty()) {
                        // Only the "" and "Publishers" subheads produce rows; any other subhead
                        // adds nothing.
                        when (subhead) {
                            "" -> {
                                val groupTitle =
                                    context.getString(R.string.flipboard_tv_group_categories)
                                rows += GroupHeaderItem(groupTitle)
                                // The header comes first, then rows of three. For example, seven
                                // sections give rows of 3, 3 and 1.
                                subheadSections.chunked(3) { rowSections ->
                                    rows += SectionRow(
                                        rowSections.map { section ->
                                            ValidSectionLink(
                                                remoteId = section.remoteid.toString(),
                                                title = section.title,
                                                image = if (section.brick?.imageURL != null) {
                                                    // An image is only created when the brick has an
                                                    // image URL; otherwise the link has no image.
                                                    ValidImage.create(
                                                        imageUrl = section.brick?.imageURL,
                                                    )
                                                } else {
                                                    null
                                                },
                                            )
                                        },
                                    )
                                }
                            }
                            "Publishers" -> {
                                val groupTitle =
                                    context.getString(R.string.flipboard_tv_group_publishers)
                                rows += GroupHeaderItem(groupTitle)
                                // Sections are split into fours before mapNotNull drops invalid
                                // ones. For example, four sections with one blank id give a row of
                                // three links.
                                subheadSections.chunked(4) { rowSections ->
                                    rows += PublisherRow(
                                        rowSections.mapNotNull { section ->
                                            (section.remoteid as? String)?.let { remoteId ->
                                                if (remoteId.isNotBlank()) {
                                                    ValidSectionLink(
                                                        remoteId = remoteId,
                                                        title = section.title ?: context.getString(
                                                            R.string.placeholder_title,
                                                        ),
                                                        image = ValidImage.create(imageUrl = section.imageURL),
                                                    )
                                                } else {
                                                    null
                                                }
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        // The whole list was replaced, so a full refresh is signalled rather than item-level
        // changes.
        notifyDataSetChanged()
    }
}
