/*
 * Builds a new alert dialog on each call to show. Its positive button, labelled by ThanksManager,
 * starts the premium login flow with this dialog's section id and nav origin. Its negative button
 * only closes the dialog.
 */
package flipboard.util

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.toolbox.usage.UsageEvent

/** The paywall for premium content without access: subscribe (login-or-subscribe) or close. */
class SubscriptionRoadblockDialog(activity: FlipboardActivity, private val sectionId: String?, private val navFrom: String) {
    fun show(activity: FlipboardActivity, tag: String) {
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.flipboard_tv_roadblock_title)
            .setMessage(R.string.flipboard_tv_roadblock_message)
            .setPositiveButton(ThanksManager.getTvButtonTextRes()) { _, _ ->
                ThanksManager.requireThanksLogin(activity, UsageEvent.MethodEventData.unknown, navFrom, sectionId)
            }
            .setNegativeButton(R.string.cancel_button, null)
            .show()
    }
}
