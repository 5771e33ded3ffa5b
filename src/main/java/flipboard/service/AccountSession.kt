package flipboard.service

// A user state that carries an account
class AccountSession(user: EventBus, val account: Account) : UserScopedBase(user)
