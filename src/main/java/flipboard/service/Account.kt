package flipboard.service

/** A user's account on a service. */
class Account(val service: String)
