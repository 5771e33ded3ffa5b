/*
 * Base for user events. The bus constructor takes the user from the bus and leaves section null,
 * while SectionUpdatedEvent narrows section to non-null.
 */
package flipboard.service

/** An event about a user's state, carried on [EventBus]; [section] is the section it concerns, if any. */
abstract class UserScopedBase(val user: User, open val section: Section?) {
    constructor(bus: EventBus) : this(bus.user, null)
}

/** A section of the user changed (followed, unfollowed, renamed). */
class SectionUpdatedEvent(user: User, override val section: Section) : UserScopedBase(user, section)
