package flipboard.util

import android.app.Activity
import flipboard.app.R
import flipboard.service.ConfigLoader

/** Screens and dialogs opened from several places. */
object ActivityHelper {
    /** Opens the help pages of the server's site (they cover the account and the TV subscription alike). */
    fun showHelp(activity: Activity?, isFlipboardTv: Boolean, navFrom: String) {
        activity ?: return
        FlipboardNavigator.openUrl(activity, activity.getString(R.string.moreBar_help), ConfigLoader.loadConfig().accountHelpURLString, navFrom)
    }
}
