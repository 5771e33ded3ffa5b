package flipboard.service

// A user state without an account
class NoAccountSession(bus: EventBus) : UserScopedBase(bus)
