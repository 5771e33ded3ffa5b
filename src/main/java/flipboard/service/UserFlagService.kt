package flipboard.service

/**
 * A user service that carries a boolean flag.
 *
 * @param user the object which owns this user service.
 * @param isEnabled if the flag for this user service is enabled or disabled
 */
class UserFlagService @JvmOverloads constructor(user: User, val isEnabled: Boolean = false) : UserServiceBase(user)
