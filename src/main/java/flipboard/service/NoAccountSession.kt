package flipboard.service

// A user state without an account
class NoAccountSession(user: EventBus) : UserScopedBase(user)
