/*
 * Plain holders for server answers around sections and users: section metadata, magazines,
 * table-of-contents entries, sidebar groups, user-list pages, search hits, request-log entries and
 * sign-in results. Apart from small type checks they carry no logic; @JvmField members appear to
 * Java callers as public fields rather than getters.
 */
package flipboard.model

/** A section's metadata from the server. */
class Meta {
    val adHints: AdHints? = null
    val magazineTarget: String? = null
    val magazineContributorsCanInviteOthers = false
    val profileSectionLink: FeedSectionLink? = null
    val dynamicFeed = false
    val videoIcon = false
    val noAccess = false
    private var lastShownFollowDiscoveryTimeMillis = 0L

    /**
     * The only way to change this private field, which starts at 0.
     */
    fun setLastShownFollowDiscoveryTimeMillis(time: Long) {
        lastShownFollowDiscoveryTimeMillis = time
    }

    /** The uid of the section's owner (a magazine's maker), and a topic's featured subtopics. */
    val ownerid: String? = null
    val subsections: List<FeedSectionLink>? = null
}

/** A magazine of the user or of a section's sidebar. */
class Magazine(val remoteid: String? = null, val title: String? = null, val image: Image? = null)

/** A magazine's entry in the table of contents, with the topic it belongs to. */
class TocSection(val remoteid: String? = null, val rootTopic: FeedSectionLink? = null)

/** A group of items shown beside a section, such as its magazines. */
class SidebarGroup {
    @JvmField val items: List<FeedItem>? = null
    val usageType: String? = null

    /**
     * Exact, case-sensitive comparison with "magazines"; a null usageType is never a magazine
     * group.
     */
    val isMagazineUsageType get() = usageType == "magazines"
}

/** A page of a user list (suggested people, followers) and the key of the next page. */
class UserListResult {
    @JvmField val items: List<FeedSectionLink>? = null
    @JvmField val pageKey: String? = null
}

/** A search hit, also used for @mention candidates. */
class SearchResultItem {
    /**
     * Every field is a var, so a hit can be filled in or changed after it is built.
     */
    var remoteid: String? = null
    var userid: String? = null
    var title: String? = null
    var feedType: String? = null
    var description: String? = null
    var imageURL: String? = null

    companion object {
        /**
         * The feedType value that marks a hit as a user profile.
         */
        const val FEED_TYPE_PROFILE = "profile"
    }
}

/** One network request kept for the developer request log. */
class RequestLogEntry(@JvmField val url: String = "", @JvmField val startTimeUTC: Long = 0)

/** The server's answer to a sign-in, sign-up or account update: the account, or why it failed. */
class UserInfo(val success: Boolean, val errormessage: String?, val uid: String?, val name: String?, val username: String?)
