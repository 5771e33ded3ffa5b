/*
 * Shows a dialog with a caller-chosen title whose positive button restarts the app through
 * CloseAppClickListener, while the negative button only dismisses it.
 */
package flipboard.preference

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R

object DebugDialogs {
    fun showDebugDialog(context: Context, title: String) {
        MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(R.string.debug_dialog_message)
            .setPositiveButton("Close App", CloseAppClickListener(context))
            .setNegativeButton(R.string.debug_dialog_negative_button, null)
            .show()
    }
}
