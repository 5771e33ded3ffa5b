/*
 * As a DialogFragment, the dialog is recreated by the fragment manager after a configuration
 * change. The OK button has no listener and only closes the dialog, as any AlertDialog button
 * does.
 */
package flipboard.gui.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.R

/** Welcomes a user who has just subscribed. */
class TvWelcomeDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.flipboard_tv_welcome_title)
            .setMessage(R.string.flipboard_tv_welcome_message)
            .setPositiveButton(R.string.ok_button, null)
            .create()
}
