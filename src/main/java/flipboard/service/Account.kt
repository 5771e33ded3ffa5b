package flipboard.service

/** A user's account on a service; the premium service's carries the plan ("all", or "none" once it lapsed). */
class Account(val service: String, var subscriptionLevel: String? = null)
