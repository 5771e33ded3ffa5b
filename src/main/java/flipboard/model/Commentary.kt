/*
 * Server data for comments and community members: Commentary entries, which may nest replies,
 * arrive in per-item CommentaryResult entries alongside profile metrics, and CommentaryPage pages
 * through members by pageKey.
 */
package flipboard.model

/** One comment, like or share on an item, or one member of a community, as the server sends it. */
class Commentary {
    val id: String? = null
    val type: String? = null
    val text: String? = null
    val service: String? = null
    val userid: String? = null
    val authorDisplayName: String? = null
    val authorDescription: String? = null
    /** Without URLs when the server sends none. */
    val authorImage = Image()
    val sectionLinks: List<FeedSectionLink>? = null
    /** Seconds since the epoch. */
    val dateCreated: Long = 0
    val isResponse = false
    val canDelete = false
    val hidden = false
    /**
     * The only mutable field of Commentary; it starts at NONE.
     */
    var commentVoteState = CommentVote.NONE
    val upvotes = 0
    /**
     * Replies are Commentary objects themselves, so threads can nest to any depth.
     */
    val replies: List<Commentary>? = null

    /**
     * The first link of type author, or null when there is none or sectionLinks is null.
     */
    fun findAuthorSectionLink(): FeedSectionLink? = sectionLinks?.firstOrNull { it.type == "author" }

    enum class CommentVote { UP, DOWN, NONE }
}

/** The server's answer to a commentary request: one entry per item asked for. */
class CommentaryResult {
    val items: List<Item>? = null

    /** The comments and metrics of one item. */
    class Item {
        /**
         * Mutable, unlike profileMetrics.
         */
        var commentary: List<Commentary>? = null
        val profileMetrics: List<Metric>? = null
    }
}

/** A count shown on a profile or section (followers, flips...): [value] is formatted, [raw] the number. */
class Metric {
    val type: String? = null
    val value: String? = null
    val raw = 0L
}

/** A page of a community group's members or experts, and the key of the next page. */
class CommentaryPage {
    val items: List<Commentary>? = null
    val pageKey: String? = null
}
