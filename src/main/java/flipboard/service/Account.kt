/*
 * Holds one connected account; the profile is attached after construction, so getAvatarUrl stays
 * null until a profile with an image is set.
 */
package flipboard.service

import flipboard.model.UserService

/** A user's account on a service, with the name and username shown for them; the premium service's carries the plan ("all", or "none" once it lapsed). */
class Account(val service: String, val name: String? = null, val username: String? = null, var subscriptionLevel: String? = null) {
    // profile
    /** The server's description of the account: bio, picture, followers. */
    var profile: UserService? = null

    fun getUserService() = profile

    fun getAvatarUrl() = profile?.profileImage
}
