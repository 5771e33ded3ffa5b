/*
 * Fetches lists of people from the server and passes each answer to a listener. Both public
 * requests build an API Observable and hand it to deliver. deliver subscribes it on the I/O
 * scheduler, so the network work never runs on the caller's thread. There is no observeOn, so
 * results stay on that scheduler. Nothing is kept between calls, and each request stands alone.
 */
package flipboard.service

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Lists of people from the server: suggestions to follow on a service, and the users behind contact emails. */
class UserListService {
    /**
     * The constant's name is sent as the list type, so renaming a constant changes what is asked
     * of the server.
     */
    enum class FollowSource { SUGGESTED_FOLLOWERS, SUGGESTED_FOLLOWERS_FROM_EMAIL }

    /** Told on a background thread of the server's answer, as JSON, or of the failure. */
    interface UserListListener<T> {
        fun onResult(result: T)
        /**
         * The message is never null, because deliver falls back to the throwable's toString when
         * it has no message.
         */
        fun onError(errorMessage: String)
    }

    /** A page of [listType] for [userId] from [serviceId] (the app's own users when null); [pageKey] null is the first page. */
    fun requestUserList(userId: String, pageKey: String?, listType: FollowSource, legacy: Boolean, serviceId: String?, listener: UserListListener<Map<String, Any>>) =
        deliver(FlipboardManager.instance.flapClient.api.userList(userId, listType.name, serviceId ?: "flipboard", pageKey, legacy), listener)

    /** The users whose accounts have one of [emails]. */
    fun requestContactFollowers(userId: String, emails: List<String>, serviceId: String?, listener: UserListListener<Map<String, Any>>) =
        deliver(FlipboardManager.instance.flapClient.api.contactFollowers(userId, emails, serviceId), listener)

    /**
     * The Disposable from subscribe is not kept, so a request cannot be cancelled and runs until
     * the server answers or the call fails.
     */
    private fun deliver(request: Observable<Map<String, Any>>, listener: UserListListener<Map<String, Any>>) {
        request.subscribeOn(Schedulers.io()).subscribe({ listener.onResult(it) }, { listener.onError(it.message ?: it.toString()) })
    }
}
