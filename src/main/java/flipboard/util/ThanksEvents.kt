package flipboard.util

/** What [ThanksManager.events] carries: a bare one when the TV tab is seen, so its red dot can be cleared. */
open class ThanksEvent

/** The premium subscription changed; the TV tab reloads. */
open class ThanksStatusChangedEvent : ThanksEvent()

/** The user just subscribed; the TV tab reloads and welcomes them. */
class ThanksSubscribedEvent : ThanksStatusChangedEvent()
