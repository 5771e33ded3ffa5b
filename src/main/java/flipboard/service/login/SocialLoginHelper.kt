/*
 * Defines the listener contracts for social sign-in and Smart Lock, and a helper that keeps those
 * contracts with no SDK behind it. The availability checks look up the service registry. login
 * always reports an error to the listener straight away, on the calling thread. The Smart Lock
 * methods report that nothing was started, call back at once, or do nothing.
 */
package flipboard.service.login

import android.content.Intent
import flipboard.app.R
import flipboard.activities.FlipboardActivity
import flipboard.service.ServiceRegistry
import flipboard.util.SignInTracker.SignInMethod
import flipboard.util.SignInTracker.UserCredential

/** What a sign-in through another service reports. */
interface SocialLoginListener {
    fun onLoginCancelled(signInMethod: SignInMethod)
    fun onTokenReceived(serviceId: String, token: String, refreshToken: String?, expiry: String?)
    fun onLoginError(serviceId: String, errorMessage: String?, errorType: String?)
}

object SmartLockCallbacks {
    /** What a request for saved credentials reports. */
    interface SmartLockListener {
        fun onHintRetrieved(userCredential: UserCredential?)
        fun onCancelled(signInMethod: SignInMethod)
        fun onCredentialRetrieved(userCredential: UserCredential)
    }
}

/**
 * Sign-in through Google, Facebook, Twitter or Samsung, and saved credentials (Smart Lock). Their SDKs cannot be had
 * here: a service's button shows when the server lists the service, and signing in with it reports it unavailable;
 * no credentials are saved or found.
 */
class SocialLoginHelper(private val activity: FlipboardActivity, isBriefing: Boolean, private val listener: SocialLoginListener) {
    /**
     * Availability depends on the enum constant's name matching a key in
     * ServiceRegistry.servicesById, so constant names must equal the registry's service ids.
     */
    private fun isListed(method: SignInMethod) = ServiceRegistry.servicesById.containsKey(method.name)

    fun isGoogleAvailable(requestCode: Int) = isListed(SignInMethod.google)
    fun isFacebookAvailable() = isListed(SignInMethod.facebook)
    fun isTwitterAvailable() = isListed(SignInMethod.twitter)
    fun isSamsungAvailable(requestCode: Int, accountRequestCode: Int) = isListed(SignInMethod.samsung)

    fun login(method: SignInMethod, isFirstLaunch: Boolean, isLoginOnly: Boolean, navFrom: String) {
        // Falls back to the constant's name when the service is not listed, so the message still
        // names it, for example "twitter". The error type "unavailable" lets the listener tell
        // this case apart from other failures.
        val name = ServiceRegistry.servicesById[method.name]?.displayName() ?: method.name
        listener.onLoginError(method.name, activity.getString(R.string.signin_service_unavailable, name), "unavailable")
    }

    /**
     * Returning false tells the caller that no request started, and the callbacks are never
     * called.
     */
    fun requestSmartLockCredentials(isLogin: Boolean, hintRequestCode: Int, requestCode: Int, callbacks: SmartLockCallbacks.SmartLockListener) = false

    /**
     * Calls onDone at once on the calling thread, so any flow waiting on the save carries on.
     */
    fun saveCredential(credential: UserCredential?, requestCode: Int, onDone: () -> Unit) = onDone()

    fun deleteCredential(credential: UserCredential) {}

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
