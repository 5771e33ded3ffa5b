/*
 * Represents a server feed item and derives display values by walking nested items: mainItem for
 * the content a wrapper presents, refersTo for the item a status repeats. Getters such as
 * availableImage and inlineH264VideoItem recurse down mainItem, so a wrapper without its own image
 * or video answers with the first inner item that has one. The only shared mutable state is the
 * observer list, which setting isLiked notifies synchronously on the caller's thread; observers,
 * load time and parent links are marked transient, so serializers honouring that modifier leave
 * them out.
 */
package flipboard.model

import flipboard.gui.section.Group
import flipboard.service.AdTracker
import java.util.concurrent.CopyOnWriteArrayList

/** What every item the server sends has: its remote id. */
open class ItemFromServer {
    val remoteid: String? = null
}

/** An item of a feed as the server sends it: article, video, status, section link, group, ad or notification. */
class FeedItem : ItemFromServer() {
    val id: String? = null
    val type: String? = null
    val service: String? = null
    val feedType: String? = null
    val notificationType: String? = null
    val title: String? = null
    val description: String? = null
    val text: String? = null
    val plainText: String? = null
    val excerptText: String? = null
    val contentTitle: String? = null
    val language: String? = null
    val imageAttribution: String? = null
    var sourceURL: String? = null
    val sourceDomain: String? = null
    /** The article page of a video or an ad item. */
    val articleUrl: String? = null
    val actionURL: String? = null
    val imageUrl: String? = null
    val urls: List<String>? = null
    val authorDisplayName: String? = null
    val authorUsername: String? = null
    val authorImage: Image? = null
    val image: Image? = null
    val contentImage: Image? = null
    val coverImage: Image? = null
    val authorSectionLink: FeedSectionLink? = null
    val magazineSectionLink: FeedSectionLink? = null
    val communitySectionLink: FeedSectionLink? = null
    val detailSectionLink: FeedSectionLink? = null
    val topicSectionLink: FeedSectionLink? = null
    val moreStoriesSectionLink: FeedSectionLink? = null
    val sectionLinks: List<FeedSectionLink>? = null
    val section: FeedSection? = null
    val items: List<FeedItem>? = null
    val referredByItems: List<FeedItem>? = null
    /** The content item that this item presents (a cover's or a post's item). */
    val mainItem: FeedItem? = null
    /** The item that a status repeats (a retweet's tweet). */
    val refersTo: FeedItem? = null
    /** Seconds since the epoch. */
    val dateCreated: Long = 0
    val followers: Int? = null
    val itemInsertIndex: Int? = null
    val grouped = false
    val commentary = CommentaryResult.Item()
    val itemActivityId: String? = null
    val videoClipURL: String? = null
    val h264URL: String? = null
    val width = 0
    val height = 0
    /** Seconds. */
    val duration: Long = 0
    val adPreRollOk = false
    val partnerID: String? = null
    val relatedTopicTags: List<String>? = null
    val vastCDNKey: String? = null
    val nsfw = 0
    var flintAd: Ad? = null
    val adhints: AdHints? = null
    val metricValues: Ad.MetricValues? = null
    val clickValue: String? = null
    val clickTrackingUrls: List<String>? = null
    var dfp_unit_id: String? = null
    val canRead = false
    val canUnread = false
    val canMute = false
    val canReply = false
    val canSaveImage = false
    var isRead = false
    /** Setting it tells the observers that the item's commentary changed. */
    var isLiked = false
        set(value) {
            // The field is written first so observers reading isLiked see the new value; they are
            // notified even when the value did not change, so setting true twice fires twice.
            field = value
            observers.forEach { it.onCommentaryChanged(this) }
        }

    /**
     * A copy-on-write list lets an observer add or remove itself during a callback: the notifying
     * loop walks a snapshot and sees neither change.
     */
    @Transient private val observers = CopyOnWriteArrayList<CommentaryChangedObserver>()
    @Transient private val loadedAt = System.currentTimeMillis()

    /**
     * Prefers id, then remoteid, then the empty string, so it is never null but can be empty.
     */
    val idString: String get() = id ?: remoteid ?: ""
    val strippedTitle: String? get() = title?.stripHtml()
    val strippedExcerptText: String? get() = excerptText?.stripHtml()
    val isVideo get() = type == "video"
    val isSection get() = type == "section"
    val isGroup get() = type == "group"
    val isStoryboardSection get() = isSection && feedType == "storyboard"
    val isMraidAdx get() = type == "mraid_adx"
    val isNativeAdx get() = type == "native_adx"
    val isDfpRedirect get() = type == "dfp_redirect"
    val primaryItem: FeedItem get() = mainItem ?: this
    /**
     * Recursive: a post wrapping an article with no image of its own returns the article's image,
     * and so on down the chain, ending in null.
     */
    val availableImage: Image? get() = image ?: mainItem?.availableImage
    val largestUrl: String? get() = availableImage?.largestAvailableUrl
    val canShareLink get() = sourceURL != null
    /**
     * Returns the primary item only when its service is null or equals the single service id in
     * the check; for an item of any other service the result is null.
     */
    val itemForFlipboardLike: FeedItem? get() = primaryItem.takeIf { it.service == null || it.service == "flipboard" }
    /**
     * Finds the first item down the mainItem chain that has an h264URL, starting with this item.
     */
    val inlineH264VideoItem: FeedItem? get() = if (h264URL != null) this else mainItem?.inlineH264VideoItem
    val inlineH264OrYoutubeVideoItem: FeedItem? get() = inlineH264VideoItem ?: takeIf { isVideo && sourceDomain == "youtube.com" }
    val adMetricValues: Ad.MetricValues? get() = flintAd?.metricValues ?: metricValues

    /**
     * A direct h264URL wins; otherwise the source page URL is used only for video-type items, so
     * an article yields null even with a sourceURL.
     */
    fun getVideoUrl(): String? = h264URL ?: sourceURL?.takeIf { isVideo }
    /**
     * Follows refersTo to its end: a repeat of a repeat returns the innermost item, and an item
     * that refers to nothing returns itself.
     */
    fun findOriginal(): FeedItem = refersTo?.findOriginal() ?: this
    fun isStatus() = type == "status"
    fun isRetweetText() = isStatus() && refersTo != null
    fun isAttributionTweet() = isStatus() && service == "twitter"
    fun isAttributionAdd() = type == "add"
    fun isAttributionLike() = type == "like"
    fun hasReferredByItems() = !referredByItems.isNullOrEmpty()
    fun hasItemActionBarAttribution() = hasReferredByItems() || isStatus()
    fun canShare(config: ConfigService) = canShareLink && (service == null || service == config.id)
    /** Cached activity (metrics, comments) counts as stale five minutes after the item was loaded. */
    fun shouldFetchActivity(nowMs: Long) = nowMs - loadedAt > 300_000L

    /**
     * Takes the children's images, falls back to this item's own when no child has one, then keeps
     * at most max; with three imaged children and max 2, the first two return.
     */
    fun getCroppableImages(max: Int): List<Image> =
        items?.mapNotNull { it.availableImage }.orEmpty().ifEmpty { listOfNotNull(availableImage) }.take(max)

    fun addObserver(observer: CommentaryChangedObserver) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: CommentaryChangedObserver) {
        observers.remove(observer)
    }

    interface CommentaryChangedObserver {
        fun onCommentaryChanged(changedItem: FeedItem)
    }

    /** The feed page this item is laid out on, and the loaded ad this item shows. */
    @Transient var parentGroup: Group? = null
    @Transient var adHolder: AdTracker.AdHolder? = null
}

/** The section that a section-type item stands for. */
class FeedSection {
    val tileImage: Image? = null
    val description: String? = null
}

/**
 * Deletes everything from a "<" to the next ">" and trims; entities stay as they are, so
 * "<b>Hi</b> &amp; you " becomes "Hi &amp; you".
 */
private fun String.stripHtml() = replace(Regex("<[^>]*>"), "").trim()
