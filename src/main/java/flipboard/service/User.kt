package flipboard.service

import core.json.JsonUtils
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.rx.ObserverAdapter
import io.reactivex.rxjava3.core.Observable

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
    /** The user's account on [service]; only the app's own ("flipboard") is kept, in the prefs beside the uid. */
    fun getAccount(service: String): Account? =
        if (service == "flipboard") JsonUtils.fromJson(FlipboardManager.instance.prefs.getString(PREF_ACCOUNT + uid, null), Account::class.java) else null

    // settings
    val isSignedIn get() = !isAnonymous()

    /** The user's state as the server last sent it. */
    var stateCopy = StateCopy()
        private set
    val pushSettings get() = stateCopy.state.pushSettings

    init {
        refreshState().subscribe(ObserverAdapter())
    }

    fun refreshState(): Observable<StateCopy> = FlipboardManager.instance.flapClient.api.userState(uid).applySchedulers().doOnNext { stateCopy = it }

    /** Removes [value] from the state's [list] ("mutedAuthors" or "blockedUsers") on the server. */
    fun removeFromState(list: String, value: String): Observable<StateCopy> =
        FlipboardManager.instance.flapClient.api.removeFromUserState(list, uid, value).applySchedulers().doOnNext { stateCopy = it }

    fun getPushNotificationSettings() = pushSettings?.toMutableMap()

    fun savePushNotificationSettings(settings: MutableMap<String, Boolean>?) {
        FlipboardManager.instance.flapClient.api.savePushSettings(uid, settings ?: return).applySchedulers()
            .doOnNext { stateCopy = it }.subscribe(ObserverAdapter())
    }

    class StateCopy(val state: State = State())

    class State(
        val accounts: List<Account> = emptyList(),
        val hasPassword: Boolean = false,
        val mutedAuthors: List<String> = emptyList(),
        val blockedUsers: List<String> = emptyList(),
        val pushSettings: Map<String, Boolean>? = null,
    ) {
        val muteCount get() = mutedAuthors.size
    }

    companion object {
        const val PREF_ACCOUNT = "account_"
    }

    // Follow state and magazines as the feed's cards ask for them.
    val isLoggedIn get() = !isAnonymous()
    fun isFollowing(section: Section) = sections.any { it.isSameSection(section) }

    fun removeSection(section: Section) {
        sections.removeAll { it.isSameSection(section) }
    }

    /** A magazine among the user's sections. */
    fun getMagazine(remoteId: String?): Magazine? = sections.firstOrNull { it.isMagazine && it.remoteId == remoteId }?.let { Magazine(it.remoteId, it.title) }

    fun isMagazineTarget(magazineTarget: String) = getMagazine(magazineTarget) != null
}
