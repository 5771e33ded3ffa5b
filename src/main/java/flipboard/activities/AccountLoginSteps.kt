/*
 * Values for the sign-in flow: page indexes with usage names, the texts and password rule of each
 * email-page step, the screen's outcome, and a briefing's reason to sign in. Each InputStep holds
 * three string resources and one flag, so a step can be drawn from the enum alone.
 */
package flipboard.activities

import flipboard.app.R

/** The pages of the sign-in screen, by their child index in its flipper. */
enum class SignInStep(val index: Int, val usageName: String) {
    /**
     * Each index must match the child order in the flipper's layout.
     */
    BUTTONS(0, "buttons"), EMAIL_INPUT(1, "email_input"), DETAILS_INPUT(2, "details_input")
}

/** The steps of the sign-in screen's email page: the email or username, then the password to log in or sign up with. */
enum class InputStep(val headerTextResId: Int, val subheaderTextResId: Int, val buttonTextResId: Int, val enforcePasswordCharacterLimit: Boolean) {
    INPUT_EMAIL(R.string.signup_header, R.string.signin_email_sub, R.string.signin_next, false),
    INPUT_EMAIL_LOGIN_ONLY(R.string.login_header, R.string.signin_email_sub, R.string.signin_next, false),
    /**
     * The only step that sets the password character-limit flag.
     */
    INPUT_PASSWORD_SIGNUP(R.string.signin_password_signup_header, R.string.signin_password_signup_sub, R.string.signup, true),
    INPUT_PASSWORD_LOGIN(R.string.login_header, R.string.signin_password_login_sub, R.string.login, false),
}

/** How the sign-in screen ended; [isSignedIn] when it ended with a user who is not anonymous. */
data class LoginResult(val resultCode: Int, val isSuccess: Boolean, val isSignedIn: Boolean, val loggedIntoExistingAccount: Boolean)

/** What a briefing screen asked the user to sign in for: 1 follow a topic, 2 save, 3 personalize. */
class BriefingAction(val actionType: Int, val topicName: String?)
