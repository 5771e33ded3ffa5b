package flipboard.model

/** A user's account on one service as the server describes it: bio, picture and followers. */
class UserService(
    val service: String? = null,
    val description: String? = null,
    val profileImage: String? = null,
    val followersCount: Int = 0,
    val hideFollowersCount: Boolean = false,
)
