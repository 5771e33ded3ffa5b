package flipboard.service

import flipboard.model.FeedSectionLink
import flipboard.model.Magazine

/** The signed-in user, or the anonymous one (uid "0"), with the sections the app knows for them. */
class User(val uid: String) {
    /** The sections the user follows. */
    val sections = mutableListOf<Section>()
    private val knownSections = mutableMapOf<String, Section>()

    fun isAnonymous() = uid == "0"

    fun findSectionById(remoteId: String?): Section? = synchronized(knownSections) { knownSections[remoteId] }

    /** The one Section object of this remote id, made on first use. */
    fun findOrCreateSection(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean): Section =
        synchronized(knownSections) {
            knownSections.getOrPut(remoteId) { Section(remoteId, feedType, title, service, imageUrl, isPrivate) }
        }

    fun getSectionForLink(link: FeedSectionLink): Section =
        synchronized(knownSections) { knownSections.getOrPut(link.remoteid ?: "") { Section(link) } }

    /** Adds a section to those the user follows. */
    fun addSection(section: Section) {
        synchronized(knownSections) { knownSections.putIfAbsent(section.remoteId, section) }
        if (sections.none { it.isSameSection(section) }) sections.add(section)
    }

    // Follow state, accounts and magazines as the feed's cards ask for them.
    val isLoggedIn get() = !isAnonymous()
    /** The user's accounts by service id. */
    val accounts = mutableMapOf<String, Account>()

    fun getAccount(service: String): Account? = accounts[service]

    fun isFollowing(section: Section) = sections.any { it.isSameSection(section) }

    fun removeSection(section: Section) {
        sections.removeAll { it.isSameSection(section) }
    }

    /** A magazine among the user's sections. */
    fun getMagazine(remoteId: String?): Magazine? = sections.firstOrNull { it.isMagazine && it.remoteId == remoteId }?.let { Magazine(it.remoteId, it.title) }

    fun isMagazineTarget(magazineTarget: String) = getMagazine(magazineTarget) != null
}
