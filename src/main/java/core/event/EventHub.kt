/*
 * A process-wide EventStream: posts reach only current subscribers of events, who filter by type,
 * e.g. LoginSuccess.
 */
package core.event

import core.util.rx.EventStream

/** The app-wide bus of events such as a finished sign-in. */
object EventHub {
    private val stream = EventStream<Any>()

    @JvmStatic
    fun getInstance() = this

    fun post(event: Any) = stream.post(event)

    fun events() = stream.events()
}

/** Posted when the sign-in screen ends with a signed-in user. */
class LoginSuccess
