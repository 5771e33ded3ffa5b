package flipboard.service

import flipboard.model.FeedSectionLink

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

    // accounts on services
    private val accounts = mutableMapOf<String, Account>()

    fun getAccount(service: String): Account? = accounts[service]

    /** Links [account] to the user; the user's event stream tells of it. */
    fun setAccount(account: Account) {
        accounts[account.service] = account
        EventBus(this).let { it.post(AccountSession(it, account)) }
    }

    /** Hints pointing at new tabs are for signed-in users. */
    fun hasPopoverEligibility() = !isAnonymous()
}
