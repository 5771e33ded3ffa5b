/*
 * Both answers default to the negative one, not available and not valid, when the server leaves a
 * field out.
 */
package flipboard.model.flapresponse

/** The server's answer to a username availability check. */
class CheckUsernameResponse {
    val username: String? = null
    val available = false
}

/** The server's answer to an email check: [errorcode] 3109 means the email already has an account. */
class CheckEmailResponse {
    val valid = false
    val errorcode = 0
}
