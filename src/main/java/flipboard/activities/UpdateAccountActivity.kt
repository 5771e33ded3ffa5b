/*
 * Opens the login flow for the settings screen and closes when the flow returns.
 */
package flipboard.activities

import android.os.Bundle

/** Signs the anonymous user in, or up, through the login flow, then closes. */
class UpdateAccountActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped on recreation, so a second login flow is not started.
        if (savedInstanceState == null) AccountLoginActivity.startLoginForResult(this, "settings") { finish() }
    }

    override fun getScreenName() = "update_account"
}
