/*
 * All instances post into one stream held by the companion, so events() delivers events from every
 * user's bus.
 */
package flipboard.service

import core.util.rx.EventStream
import io.reactivex.rxjava3.core.Observable

/** A user's side of the app-wide stream of [UserScopedBase] events. */
class EventBus(val user: User) {
    fun post(event: UserScopedBase) = stream.post(event)

    companion object {
        private val stream = EventStream<UserScopedBase>()

        fun events(): Observable<UserScopedBase> = stream.events()
    }
}
