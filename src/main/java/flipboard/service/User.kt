/*
 * Represents one user by uid, tracks the sections they follow and keeps a single Section object
 * per remote id. It also holds the user's server state, accounts and magazines. Building a User at
 * once requests its state from the server; until that arrives, stateCopy holds defaults (no
 * password, no mutes, no push settings). Calls that change state replace stateCopy with the
 * server's answer instead of editing it. The app's own account lives as JSON in prefs under
 * "account_" plus uid, while accounts linked on this device are kept only in memory.
 */
package flipboard.service

import flipboard.model.FeedItem
import core.json.JsonUtils
import core.util.rx.EventStream
import core.util.subscribeOnIo
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.UserService
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.rx.ObserverAdapter
import io.reactivex.rxjava3.core.Observable

/** The signed-in user, or the anonymous one (uid "0"), with the sections the app knows for them. */
class User(val uid: String) {
    /** The sections the user follows. */
    val sections = mutableListOf<Section>()
    /**
     * Keyed by remote id and only touched under its own lock, so sections from any thread share
     * one object per id.
     */
    private val knownSections = mutableMapOf<String, Section>()

    /**
     * "0" is the uid FlipboardManager uses when no uid is saved and after logout.
     */
    fun isAnonymous() = uid == "0"

    /**
     * Null for a null or unknown id.
     */
    fun findSectionById(remoteId: String?): Section? = synchronized(knownSections) { knownSections[remoteId] }

    /** The one Section object of this remote id, made on first use. */
    fun findOrCreateSection(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean): Section =
        synchronized(knownSections) {
            // The first caller's values win; a later call with a different title gets the existing
            // section unchanged.
            knownSections.getOrPut(remoteId) { Section(remoteId, feedType, title, service, imageUrl, isPrivate) }
        }

    /**
     * Links without a remote id all share one entry.
     */
    fun getSectionForLink(link: FeedSectionLink): Section =
        synchronized(knownSections) { knownSections.getOrPut(link.remoteid ?: "") { Section(link) } }

    /** Adds a section to those the user follows. */
    fun addSection(section: Section) {
        // putIfAbsent keeps an object already registered for the id, so the lookups above keep
        // returning it.
        synchronized(knownSections) { knownSections.putIfAbsent(section.remoteId, section) }
        // A section already followed (by remote id) is not added twice.
        if (sections.none { it.isSameSection(section) }) sections.add(section)
    }

    // notifications
    /** The user's notifications: a section fetched from the server like any other. */
    val notificationsSection: Section by lazy { findOrCreateSection("auth/flipboard/notifications", "notifications", null, "flipboard", null, true) }
    /** The count on the notifications tab's red dot; [unreadNotificationCounts] tells of each one set. */
    var unreadNotificationCount = 0
        private set

    /**
     * Also posts the count on the companion stream, which every User shares.
     */
    fun setUnreadNotificationCount(count: Int) {
        unreadNotificationCount = count
        unreadNotificationCounts.post(count)
    }

    /** Sets the count from the server: the notifications on the first page of [notificationsSection] not yet read. */
    fun fetchUnreadNotificationCount(): Observable<Int> =
        FlipboardManager.instance.flapClient.api.fetchSection(notificationsSection.remoteId, null, null, uid).applySchedulers()
            .map { response -> response.items.orEmpty().count { !it.isRead } }.doOnNext { setUnreadNotificationCount(it) }

    /** Whether [item] stays out of the user's lists: its author is muted or, with [includeBlocked], blocked. */
    fun shouldHide(item: FeedItem, includeBlocked: Boolean) =
        item.authorDisplayName in stateCopy.state.mutedAuthors || includeBlocked && item.authorUsername in stateCopy.state.blockedUsers

    // sign-in
    /** The user's account on [service]; only the app's own ("flipboard") is kept, in the prefs beside the uid. */
    fun getAccount(service: String): Account? = accounts[service] ?:
        if (service == "flipboard") JsonUtils.fromJson(FlipboardManager.instance.prefs.getString(PREF_ACCOUNT + uid, null), Account::class.java) else null

    // profile
    fun hasServiceAccount(service: String?) = service != null && getAccount(service) != null

    /**
     * False when there is no app account or no stored profile.
     */
    fun hidesFollowersCount() = getAccount("flipboard")?.profile?.hideFollowersCount == true

    /** Keeps the server's [profile] with the app's own account. */
    fun setAccountProfile(profile: UserService) {
        // Without an app account the profile is dropped and nothing is written.
        val account = getAccount("flipboard") ?: return
        account.profile = profile
        // The whole account is written again, so getAccount reads the new profile.
        FlipboardManager.instance.prefs.edit().putString(PREF_ACCOUNT + uid, JsonUtils.toJson(account)).apply()
    }

    // item actions
    fun isFlipboardAccount() = getAccount("flipboard") != null

    /** Likes are off for no user of this app. */
    fun isLikeDisabled() = false

    /** The user's magazines, as the server last listed them. */
    val magazines = mutableListOf<Magazine>()

    /**
     * Looks only in the list fetched by fetchMagazines; it finds nothing before that.
     */
    fun getMagazineByRemoteId(remoteId: String?): Magazine? = magazines.firstOrNull { it.remoteid == remoteId }

    /** Fetches the user's magazines from the server into [magazines]. */
    fun fetchMagazines(): Observable<List<Magazine>> = FlipboardManager.instance.flapClient.api.magazines(uid).subscribeOnIo()
        .doOnNext { synchronized(magazines) { magazines.clear(); magazines.addAll(it) } }

    // settings
    val isSignedIn get() = !isAnonymous()

    /** The user's state as the server last sent it. */
    var stateCopy = StateCopy()
        private set
    /**
     * Null until the server's state arrives.
     */
    val pushSettings get() = stateCopy.state.pushSettings

    /**
     * Runs while the User is built, so FlipboardManager.instance must already be assigned. The
     * answer lands in stateCopy through refreshState's doOnNext.
     */
    init {
        refreshState().subscribe(ObserverAdapter())
    }

    /**
     * stateCopy is replaced only when the request succeeds.
     */
    fun refreshState(): Observable<StateCopy> = FlipboardManager.instance.flapClient.api.userState(uid).applySchedulers().doOnNext { stateCopy = it }

    /** Removes [value] from the state's [list] ("mutedAuthors" or "blockedUsers") on the server. */
    fun removeFromState(list: String, value: String): Observable<StateCopy> =
        FlipboardManager.instance.flapClient.api.removeFromUserState(list, uid, value).applySchedulers().doOnNext { stateCopy = it }

    /**
     * A copy, so callers can edit it without touching stateCopy; null while no settings are known.
     */
    fun getPushNotificationSettings() = pushSettings?.toMutableMap()

    fun savePushNotificationSettings(settings: MutableMap<String, Boolean>?) {
        // With null settings nothing is sent.
        FlipboardManager.instance.flapClient.api.savePushSettings(uid, settings ?: return).applySchedulers()
            .doOnNext { stateCopy = it }.subscribe(ObserverAdapter())
    }

    /**
     * The default, with an empty State, stands until the server answers.
     */
    class StateCopy(val state: State = State())

    class State(
        val accounts: List<Account> = emptyList(),
        val hasPassword: Boolean = false,
        val mutedAuthors: List<String> = emptyList(),
        val blockedUsers: List<String> = emptyList(),
        val pushSettings: Map<String, Boolean>? = null,
    ) {
        /**
         * The number of muted authors in the last state received.
         */
        val muteCount get() = mutedAuthors.size
    }

    companion object {
        /**
         * FlipboardManager.setSignedInUser writes accounts under this same prefix.
         */
        const val PREF_ACCOUNT = "account_"
        val unreadNotificationCounts = EventStream<Int>()
    }

    /** A user without an account only reads: no replies, no votes. */
    val isReadOnly get() = isAnonymous()

    // Follow state and magazines as the feed's cards ask for them.
    val isLoggedIn get() = !isAnonymous()
    /**
     * Matched by remote id, not by object.
     */
    fun isFollowing(section: Section) = sections.any { it.isSameSection(section) }

    /**
     * Drops every followed entry with the same remote id.
     */
    fun removeSection(section: Section) {
        sections.removeAll { it.isSameSection(section) }
    }

    /** A magazine among the user's sections. */
    fun getMagazine(remoteId: String?): Magazine? = sections.firstOrNull { it.isMagazine && it.remoteId == remoteId }?.let { Magazine(it.remoteId, it.title) }

    /**
     * Only magazines among the followed sections count.
     */
    fun isMagazineTarget(magazineTarget: String) = getMagazine(magazineTarget) != null

    // TV: accounts linked on this device (the premium service's)
    private val accounts = mutableMapOf<String, Account>()

    /** Links [account] to the user; the user's event stream tells of it. */
    fun setAccount(account: Account) {
        // Replaces an earlier account of the same service. getAccount checks this map first, so an
        // in-memory "flipboard" account hides the one saved in prefs.
        accounts[account.service] = account
        // Posts an AccountSession built from the new bus and the account.
        EventBus(this).let { it.post(AccountSession(it, account)) }
    }

    /** Hints pointing at new tabs are for signed-in users. */
    fun hasPopoverEligibility() = !isAnonymous()
}
