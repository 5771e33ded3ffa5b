package flipboard.service

/** A user's account on a service, with the name and username shown for them. */
class Account(val service: String, val name: String? = null, val username: String? = null, val avatarUrl: String? = null)
