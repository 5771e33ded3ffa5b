package flipboard.service

/** A user's account on a service: the name and username shown for them. */
class Account(val name: String?, val username: String?)
