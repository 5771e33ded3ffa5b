/*
 * Turns the raw links the server sends into ValidSectionLink objects for the views, dropping any
 * link without a remote id.
 */
package flipboard.model

/** A link from an item, comment or section to another section (author, magazine, topic...), as the server sends it. */
class FeedSectionLink {
    @JvmField val remoteid: String? = null
    @JvmField val title: String? = null
    @JvmField val description: String? = null
    @JvmField val image: Image? = null
    @JvmField val verifiedType: String? = null
    /**
     * A var, unlike the other fields, so the follow state can be changed on a parsed link.
     */
    @JvmField var isFollowingAuthor = false
    val type: String? = null
    val username: String? = null
    val userID: String? = null
    val shortSummary: String? = null
    /** The text of the containing item that the link covers, and where it starts. */
    val referringText: String? = null
    val referringTextLoc: List<Int>? = null
}

/** A section link known to have a remote id. */
class ValidSectionLink(
    val remoteId: String,
    val title: String?,
    val image: ValidImage? = null,
    val type: String? = null,
    val referringText: String? = null,
    val referringTextLoc: List<Int>? = null,
)

/**
 * Returns null when remoteid is null; a missing image passes a null URL to ValidImage.create,
 * giving no image, and missing sizes become 0.
 */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? = remoteid?.let {
    ValidSectionLink(it, title, ValidImage.create(image?.largestAvailableUrl, image?.original_width ?: 0, image?.original_height ?: 0),
        type, referringText, referringTextLoc)
}
