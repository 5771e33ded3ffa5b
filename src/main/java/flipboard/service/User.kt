package flipboard.service

import core.json.JsonUtils

/** The signed-in user, or the anonymous one (uid "0"). */
class User(val uid: String) {
    // sign-in
    fun isAnonymous() = uid == "0"

    /** The user's account on [service]; only the app's own ("flipboard") is kept, in the prefs beside the uid. */
    fun getAccount(service: String): Account? =
        if (service == "flipboard") JsonUtils.fromJson(FlipboardManager.instance.prefs.getString(PREF_ACCOUNT + uid, null), Account::class.java) else null

    companion object {
        const val PREF_ACCOUNT = "account_"
    }
}
