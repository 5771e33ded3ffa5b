/*
 * Wraps a FeedItem in typed holders that guarantee an id: toValidItem drops items without one,
 * while toVideoItem always returns, using idString, which can be empty.
 */
package flipboard.model

/** A feed item known to have an id, holding the item it was made from. */
open class ValidItem<T>(val id: String, val legacyItem: T)

/** A valid item that is a video; [sourceUrl] is the page it comes from. */
open class VideoItem<T>(id: String, legacyItem: T, val sourceUrl: String?) : ValidItem<T>(id, legacyItem)

/** A video item with a URL that a player can open. */
class VideoUrlItem<T>(id: String, legacyItem: T, sourceUrl: String?, val videoUrl: String, val sourceDomain: String?) :
    VideoItem<T>(id, legacyItem, sourceUrl)

/** A valid item that stands for a franchise and links to its section. */
class FranchiseItem<T>(id: String, legacyItem: T, val sectionLink: ValidSectionLink?) : ValidItem<T>(id, legacyItem)

fun FeedItem.toValidItem(): ValidItem<FeedItem>? = id?.let { ValidItem(it, this) }

/** With [preferClip] the short clip is taken before the full video. */
fun FeedItem.toVideoItem(preferClip: Boolean): VideoItem<FeedItem> {
    // With preferClip and a clip present the clip wins; otherwise the h264URL, then a video item's
    // sourceURL; a found URL yields VideoUrlItem, none a plain VideoItem.
    val url = videoClipURL?.takeIf { preferClip } ?: getVideoUrl()
    return if (url != null) VideoUrlItem(idString, this, sourceURL, url, sourceDomain) else VideoItem(idString, this, sourceURL)
}
