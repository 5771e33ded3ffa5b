/*
 * Sends sign-in and sign-up requests to the app's server, turns each answer into listener
 * callbacks on the main thread, and records the usage events of the first-launch and sign-in
 * pages. signIn and onCredential use the login call and signUp uses the account-creation call. All
 * three meet in submit, which makes a successful answer the signed-in user before it tells the
 * listener. LoginTracker and ConnectivityUsage build their usage events the same way: create the
 * event, set its fields, then submit it. Tokens from other services are never exchanged, so that
 * path always reports failure.
 */
package flipboard.util

import android.content.Context
import android.net.ConnectivityManager
import core.util.subscribeOnIo
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import io.reactivex.rxjava3.core.Observable

/** Signs in and up with an email or username and a password on the app's server, and reports how it went. */
object SignInTracker {
    /**
     * The names are compared with service ids in signInMethodForService and sent as the method of
     * usage events, so renaming a constant changes both.
     */
    enum class SignInMethod { flipboard, google, facebook, twitter, samsung }

    /** What a sign-in used; [isSaved] when it came from the saved credentials. */
    class UserCredential(val usernameOrEmail: String?, val password: String?, val name: String?, val token: String?, val isSaved: Boolean)

    /**
     * For requests made through submit, both callbacks arrive on the main thread; a failure
     * carries the server's message or null.
     */
    interface SignInListener {
        fun onSignedIn(signInMethod: SignInMethod, isExistingUser: Boolean, credential: UserCredential?)
        fun onSignInFailed(errorMessage: String?, credential: UserCredential?)
    }

    /**
     * The token is only kept in the credential, and a sign-in made here is never marked as saved.
     */
    fun signIn(usernameOrEmail: String, password: String, token: String?, isLogin: Boolean, listener: SignInListener) =
        onCredential(UserCredential(usernameOrEmail, password, null, token, false), isLogin, listener)

    /**
     * Reported as a new user, because isExistingUser is false for account creation.
     */
    fun signUp(email: String, password: String, name: String?, token: String?, listener: SignInListener) {
        val credential = UserCredential(email, password, name, token, false)
        submit(FlipboardManager.instance.flapClient.api.createAccount(email, password, name), false, credential, listener)
    }

    /**
     * A credential without a username or password sends empty strings in place of null.
     */
    fun onCredential(credential: UserCredential, isLogin: Boolean, listener: SignInListener) =
        submit(FlipboardManager.instance.flapClient.api.login(credential.usernameOrEmail ?: "", credential.password ?: ""), true, credential, listener)

    /** The server only knows its own accounts, so another service's token cannot sign in here. */
    fun onServiceTokenReceived(serviceId: String, token: String, refreshToken: String?, expiry: String?, isLoginOnly: Boolean, listener: SignInListener) =
        listener.onSignInFailed(null, null)

    /**
     * Unknown ids fall back to flipboard, and matching is case-sensitive: "google" gives google,
     * while "Google" or any unlisted id gives flipboard.
     */
    fun signInMethodForService(serviceId: String) = SignInMethod.values().firstOrNull { it.name == serviceId } ?: SignInMethod.flipboard

    /** A sign-in that ended without a user, and why. */
    fun sendUsage(errorType: String?, method: SignInMethod, isLoginOnly: Boolean) =
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch).set(CommonEventData.type, errorType)
            .set(CommonEventData.method, method.name).set(CommonEventData.target_id, if (isLoginOnly) "login" else "signup")
            .set(CommonEventData.success, 0).submit()

    /**
     * The method field records whether the account being set up was an existing one or a new one.
     */
    fun onSetupAccount(loggedIntoExistingAccount: Boolean, navFrom: String) =
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch).set(CommonEventData.type, "setup_account")
            .set(CommonEventData.method, if (loggedIntoExistingAccount) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
            .set(CommonEventData.nav_from, navFrom).submit()

    /** The account the server answers with becomes the app's user. */
    private fun submit(request: Observable<UserInfo>, isExistingUser: Boolean, credential: UserCredential, listener: SignInListener) {
        // The network work runs on the IO scheduler, and both result handlers run on the main
        // thread.
        request.subscribeOnIo().observeOnMain().subscribe({
            // A reply needs both success and a uid; a success with a null uid still fails and
            // passes on the server's error message.
            if (it.success && it.uid != null) {
                // The user is set before the listener runs, so the callback already sees the
                // signed-in account; the method reported here is always flipboard.
                FlipboardManager.instance.setSignedInUser(it)
                listener.onSignedIn(SignInMethod.flipboard, isExistingUser, credential)
            } else listener.onSignInFailed(it.errormessage, credential)
        }, { listener.onSignInFailed(null, credential) })
    }
}

/** Records that a user signed in. */
object LoginTracker {
    fun trackLogin(isExistingUser: Boolean) =
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(CommonEventData.type, "login")
            .set(CommonEventData.method, if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user).submit()
}

/** The network state, and the usage events of the sign-in pages. */
object ConnectivityUsage {
    /**
     * With no active network the value is null, which is not true, so a device with no network
     * counts as offline, as does one whose network is not connected.
     */
    fun isOffline(context: Context) =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected != true

    /**
     * An anonymous user counts as new, and any other user as existing.
     */
    fun method() = if (FlipboardManager.instance.user.isAnonymous()) UsageEvent.MethodEventData.new_user else UsageEvent.MethodEventData.existing_user

    fun sendStart(isFirstLaunch: Boolean, page: String, navFrom: String) = page(UsageEvent.EventAction.enter, isFirstLaunch, page, navFrom).submit()

    /**
     * The source field is set only for a saved credential; otherwise it is null.
     */
    fun sendEnd(isFirstLaunch: Boolean, page: String, navFrom: String, method: SignInTracker.SignInMethod?, isExistingUser: Boolean,
                credential: SignInTracker.UserCredential?, success: Int) =
        page(UsageEvent.EventAction.exit, isFirstLaunch, page, navFrom).set(CommonEventData.method, method?.name).set(CommonEventData.success, success)
            .set(CommonEventData.source, if (credential?.isSaved == true) "smartlock" else null).submit()

    fun onSmartLockStart(isFirstLaunch: Boolean, navFrom: String, method: SignInTracker.SignInMethod) =
        page(UsageEvent.EventAction.tap_action, isFirstLaunch, "smartlock", navFrom).set(CommonEventData.method, method.name).submit()

    /**
     * The shared base of the page events: category firstlaunch on the first launch and general
     * otherwise, with the page name as the type.
     */
    private fun page(action: UsageEvent.EventAction, isFirstLaunch: Boolean, page: String, navFrom: String) =
        UsageEvent.create(action, if (isFirstLaunch) UsageEvent.EventCategory.firstlaunch else UsageEvent.EventCategory.general)
            .set(CommonEventData.type, page).set(CommonEventData.nav_from, navFrom)
}
