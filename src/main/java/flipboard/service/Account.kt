package flipboard.service

import flipboard.model.UserService

/** A user's account on a service. */
class Account(val service: String) {
    // profile
    var name: String? = null
    var username: String? = null
    /** The server's description of the account: bio, picture, followers. */
    var profile: UserService? = null

    fun getUserService() = profile

    fun getAvatarUrl() = profile?.profileImage
}
