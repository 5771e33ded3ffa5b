package flipboard.service

import flipboard.toolbox.applySchedulers
import flipboard.toolbox.rx.ObserverAdapter
import io.reactivex.rxjava3.core.Observable

/** The signed-in user, or the anonymous one (uid "0"). */
class User(val uid: String) {
    val isSignedIn get() = uid != "0"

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

    /** A service account connected to the user. */
    class Account(val service: String = "", val name: String? = null)
}
