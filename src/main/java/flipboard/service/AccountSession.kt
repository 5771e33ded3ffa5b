package flipboard.service

// A user state that carries an account
class AccountSession(bus: EventBus, val account: Account) : UserScopedBase(bus)
