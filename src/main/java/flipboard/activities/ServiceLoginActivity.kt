/*
 * Ends at once. For the "thanks" service with a plan set in billingPlan, it puts a thanks account
 * with that plan on the user and returns RESULT_OK; otherwise the caller gets RESULT_CANCELED.
 */
package flipboard.activities

import android.os.Bundle
import flipboard.service.Account
import flipboard.service.FlipboardManager

/**
 * Stand-in for signing in to an outside service and, for the premium one ("thanks"), buying its plan through
 * the billing service: it ends at once, signed in (RESULT_OK, with the plan on the user's account) only when
 * the billing stand-in reports a plan; other services are unavailable.
 */
class ServiceLoginActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copied to a local because a mutable companion property cannot be smart-cast, and so the
        // check and the account see one value.
        val plan = billingPlan
        if (intent.getStringExtra("service") == "thanks" && plan != null) {
            FlipboardManager.instance.user.setAccount(Account("thanks", subscriptionLevel = plan))
            setResult(RESULT_OK)
        }
        finish()
    }

    companion object {
        /** The plan the billing stand-in reports ("all"): none, so unpaid, unless a test sets one. */
        @JvmStatic
        var billingPlan: String? = null
    }
}
