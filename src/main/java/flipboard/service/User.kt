package flipboard.service

import core.json.JsonUtils
import flipboard.model.FeedSectionLink
import flipboard.model.UserService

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

    // sign-in
    /** The user's account on [service]: the app's own ("flipboard") is kept in the prefs beside the uid, others are linked for this run. */
    fun getAccount(service: String): Account? =
        if (service == "flipboard") JsonUtils.fromJson(FlipboardManager.instance.prefs.getString(PREF_ACCOUNT + uid, null), Account::class.java) else accounts[service]

    // profile and linked services
    private val accounts = mutableMapOf<String, Account>()

    /** Links [account] to the user; the user's event stream tells of it. */
    fun setAccount(account: Account) {
        accounts[account.service] = account
        EventBus(this).let { it.post(AccountSession(it, account)) }
    }

    fun hasServiceAccount(service: String?) = service != null && getAccount(service) != null

    fun hidesFollowersCount() = getAccount("flipboard")?.profile?.hideFollowersCount == true

    /** Keeps the server's [profile] with the app's own account. */
    fun setAccountProfile(profile: UserService) {
        val account = getAccount("flipboard") ?: return
        account.profile = profile
        FlipboardManager.instance.prefs.edit().putString(PREF_ACCOUNT + uid, JsonUtils.toJson(account)).apply()
    }

    companion object {
        const val PREF_ACCOUNT = "account_"
    }
}
