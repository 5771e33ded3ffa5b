package flipboard.service

import flipboard.model.UserService

/** A user's account on a service, with the name and username shown for them. */
class Account(val service: String, val name: String? = null, val username: String? = null) {
    // profile
    /** The server's description of the account: bio, picture, followers. */
    var profile: UserService? = null

    fun getUserService() = profile

    fun getAvatarUrl() = profile?.profileImage
}
