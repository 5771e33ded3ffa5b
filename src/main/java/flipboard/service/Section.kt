/*
 * Models one server feed: its items, its paging state, its metadata and lookups over its items.
 * SectionFetcher writes items, pageKey, isEndReached and isFetching while locking the Section,
 * then posts one event per item on itemEventBus. Contributors, metrics and sidebar groups go
 * straight to the server through FlipboardManager.instance, and the arrival of contributors is
 * announced on the companion eventBus, which all sections share. A section's identity is its
 * remoteId, and User keeps one Section object per remote id.
 */
package flipboard.service

import core.util.rx.EventStream
import flipboard.model.Ad
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Meta
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import lib.toolbox.util.Optional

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
    /**
     * A missing remote id becomes an empty string. The service is always "flipboard" and the
     * section is never private.
     */
    constructor(link: FeedSectionLink) : this(link.remoteid ?: "", link.type, link.title, "flipboard", link.image?.largestAvailableUrl, false)
    /**
     * The config's remote id is turned into its string form.
     */
    constructor(config: ConfigSection) : this(config.remoteid.toString(), null, config.title, "flipboard", config.imageURL, false)

    val sectionId: String get() = remoteId
    /**
     * Replaced by the meta of each fetched page. Ownership and magazine-target checks read it.
     */
    var meta = Meta()
    /**
     * SectionFetcher changes this list only while locking the section.
     */
    val items = mutableListOf<FeedItem>()
    val hasItems: Boolean get() = items.isNotEmpty()
    /**
     * The key of the next page; null before any fetch and after the last page.
     */
    var pageKey: String? = null
    /**
     * Set and cleared by SectionFetcher. While it is true, a new fetch is refused.
     */
    var isFetching = false
    var isEndReached = false
    /**
     * Per-section events, posted from the io thread after each fetch.
     */
    val itemEventBus = EventStream<SectionItemEvent>()

    /**
     * A null id never matches, because remoteId is never null.
     */
    fun matchesRemoteId(id: String?) = id == remoteId

    fun isSameSection(other: Section) = other.remoteId == remoteId

    /** An item of this section by its id, or one that any section fetched. */
    fun findItemAnywhere(id: String?): FeedItem? =
        items.firstOrNull { it.id == id } ?: id?.let { FeedItemCache[remoteId, it] }

    /** What a fetch of this section reports, in order: each new item, then how the fetch ended; and an item taken out of it. */
    sealed class SectionItemEvent {
        /**
         * Posted once for each item of a fetched page, in page order.
         */
        class ItemEmitted(val item: FeedItem) : SectionItemEvent()
        class ItemRemoved(val item: FeedItem) : SectionItemEvent()
        class Stopped(val isComplete: Boolean) : SectionItemEvent()
        /**
         * Posted after a page's items. isComplete is true when the server sent no further page
         * key.
         */
        class Finished(val isComplete: Boolean) : SectionItemEvent()
        /**
         * Posted instead of Finished when the fetch fails.
         */
        class Error(val error: Throwable) : SectionItemEvent()
    }

    // What the feed's cards show of the section: its cover, contributors, metrics, kind and owner.
    /** The item that the section's cover shows. */
    val coverItem: FeedItem? get() = items.firstOrNull { it.type == "sectionCover" }
    /**
     * Null until loadContributors succeeds once.
     */
    var contributors: List<FeedSectionLink>? = null
        private set
    val isMagazine get() = sectionType == "magazine"
    val isPublicMagazine get() = isMagazine && !isPrivate
    val isBoard get() = sectionType == "board"
    /**
     * Compares the owner id in meta with the current user's uid, so it holds only once meta is
     * fetched.
     */
    val isUserBoard get() = isBoard && isOwnedBy(FlipboardManager.instance.user)
    val backingToc get() = TocSection(remoteId)
    /**
     * Reads the current user at each access, so it follows sign-in changes.
     */
    val isFollowedOrAuthor get() = FlipboardManager.instance.user.let { it.isFollowing(this) || isOwnedBy(it) }
    /** The metrics of the ad that promoted the section, while it is followed from the ad. */
    var adMetricValues: Ad.MetricValues? = null
        private set

    /**
     * A null value clears the metrics.
     */
    fun setAdMetrics(values: Ad.MetricValues?) {
        adMetricValues = values
    }

    fun hasMagazineTarget() = meta.magazineTarget != null
    /**
     * Matches the owner id from meta against the uid.
     */
    fun isOwnedBy(user: User) = meta.ownerid == user.uid
    fun canAddToFlipboard(user: User) = !isOwnedBy(user)

    /** Fetches the contributors; then posts [SectionChange.ContributorsLoaded] on [eventBus]. */
    fun loadContributors() {
        // Failures are dropped, leaving contributors as they were. Success arrives on the io
        // thread, which is where eventBus listeners hear of it.
        FlipboardManager.instance.flapClient.api.contributors(remoteId).subscribeOn(Schedulers.io()).subscribe({
            contributors = it.items
            eventBus.post(SectionChange.ContributorsLoaded(this))
        }, {})
    }

    /** The section's metric of [type] ("follower"...) from the server, empty when it has none. */
    fun observeMetrics(type: String): Observable<Optional<Metric>> =
        FlipboardManager.instance.flapClient.api.activity(listOf(remoteId)).subscribeOn(Schedulers.io())
            .map { result -> Optional(result.items?.firstOrNull()?.profileMetrics?.firstOrNull { it.type == type }) }

    /**
     * Changes announced on the shared eventBus; each one carries its section, so listeners can
     * filter by it.
     */
    sealed class SectionChange(val section: Section) {
        class ContributorsLoaded(section: Section) : SectionChange(section)
    }

    companion object {
        /**
         * One stream for every section, so a listener hears about all of them.
         */
        val eventBus = EventStream<SectionChange>()
    }

    // notifications
    /** Whether the section's screen fetches new items by itself when it opens. */
    var autoUpdate = true

    // profile and magazines
    val authorName: String? get() = meta.profileSectionLink?.title ?: title

    /** The groups shown beside this section (such as its magazines), from the server; empty when that fails. */
    fun observeSidebarGroups(): Observable<List<SidebarGroup>> =
        FlipboardManager.instance.flapClient.api.sidebarGroups(remoteId).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).onErrorReturnItem(emptyList())

    // item actions
    /** A feed that the server composes for the user (home, notifications...) rather than a followable one. */
    val isSpecialFeed get() = remoteId.startsWith("auth/")

    // video
    /** The next item of [type] after [item] in this section's items. */
    fun findNextItem(item: FeedItem, type: String): FeedItem? = items.drop(items.indexOf(item) + 1).firstOrNull { it.type == type }

    /** The last item of [type] before [item] in this section's items. */
    fun findPreviousItem(item: FeedItem, type: String): FeedItem? = items.take(items.indexOf(item).coerceAtLeast(0)).lastOrNull { it.type == type }

    /** Whether [item] opens a section picker (a link to another section) rather than being content of its own. */
    fun canPick(item: FeedItem) = item.type == "section"
}
