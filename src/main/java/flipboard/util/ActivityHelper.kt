/*
 * Opens shared UI from any screen: a plain OK message dialog, and the account and help pages. Both
 * pages are shown as in-app web pages through FlipboardNavigator, with URLs read from the loaded
 * config.
 */
package flipboard.util

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R
import flipboard.service.ConfigLoader

/** Screens and dialogs opened from several places. */
object ActivityHelper {
    /** Shows [message] as given in a dialog. */
    fun showMessage(activity: Activity, message: String?) {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        MaterialAlertDialogBuilder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    /** Opens the account page of the server's site. */
    fun showManageAccount(activity: FragmentActivity) {
        // The config is loaded on every call, so the URL follows whatever config is current; the
        // navigation source is always "settings".
        FlipboardNavigator.openUrl(activity, activity.getString(R.string.settings_manage_account), ConfigLoader.loadConfig().manageAccountURLString, "settings")
    }

    /** Opens the help pages of the server's site (they cover the account and the TV subscription alike). */
    fun showHelp(activity: Activity?, isFlipboardTv: Boolean, navFrom: String) {
        // Without an activity there is nothing to start the page from, so the call does nothing.
        activity ?: return
        FlipboardNavigator.openUrl(activity, activity.getString(R.string.moreBar_help), ConfigLoader.loadConfig().accountHelpURLString, navFrom)
    }
}
