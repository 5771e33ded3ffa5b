package flipboard.service

import core.util.rx.EventStream
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Meta

/**
 * A feed on the server (a topic, a magazine, a profile, a notifications list...), identified by its remote id,
 * with the items fetched so far. [SectionFetcher] fills it and reports on [itemEventBus].
 */
class Section(
    val remoteId: String,
    val sectionType: String?,
    var title: String?,
    val service: String?,
    var imageUrl: String?,
    val isPrivate: Boolean,
) {
    constructor(link: FeedSectionLink) : this(link.remoteid ?: "", link.type, link.title, "flipboard", link.image?.largestAvailableUrl, false)
    constructor(config: ConfigSection) : this(config.remoteid.toString(), null, config.title, "flipboard", config.imageURL, false)

    val sectionId: String get() = remoteId
    var meta = Meta()
    val items = mutableListOf<FeedItem>()
    val hasItems: Boolean get() = items.isNotEmpty()
    var pageKey: String? = null
    var isFetching = false
    var isEndReached = false
    val itemEventBus = EventStream<SectionItemEvent>()

    fun matchesRemoteId(id: String?) = id == remoteId

    fun isSameSection(other: Section) = other.remoteId == remoteId

    /** An item of this section by its id, or one that any section fetched. */
    fun findItemAnywhere(id: String?): FeedItem? =
        items.firstOrNull { it.id == id } ?: id?.let { FeedItemCache[remoteId, it] }

    /** What a fetch of this section reports, in order: each new item, then how the fetch ended. */
    sealed class SectionItemEvent {
        class ItemEmitted(val item: FeedItem) : SectionItemEvent()
        class Stopped(val isComplete: Boolean) : SectionItemEvent()
        class Finished(val isComplete: Boolean) : SectionItemEvent()
        class Error(val error: Throwable) : SectionItemEvent()
    }

    /** The next item of [type] after [item] in this section's items. */
    fun findNextItem(item: FeedItem, type: String): FeedItem? = items.drop(items.indexOf(item) + 1).firstOrNull { it.type == type }

    /** The last item of [type] before [item] in this section's items. */
    fun findPreviousItem(item: FeedItem, type: String): FeedItem? = items.take(items.indexOf(item).coerceAtLeast(0)).lastOrNull { it.type == type }

    /** Whether [item] opens a section picker (a link to another section) rather than being content of its own. */
    fun canPick(item: FeedItem) = item.type == "section"
}
