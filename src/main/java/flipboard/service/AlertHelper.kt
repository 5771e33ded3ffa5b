/*
 * Builds and shows the dialog at once on the given activity, so it must be called on the main
 * thread while that activity is alive.
 */
package flipboard.service

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/** Plain alerts with an OK button. */
object AlertHelper {
    /** Shows [title] and [message]; OK closes the alert, and the screen too when [finishActivity]. */
    fun show(activity: Activity, title: String, message: String, finishActivity: Boolean) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> if (finishActivity) activity.finish() }
            .show()
    }
}
