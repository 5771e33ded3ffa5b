/*
 * Both entry points show the same one-item dialog titled with the section's name. Choosing the
 * item removes the section through SectionIO, and dismissing the dialog does nothing.
 */
package flipboard.gui.board

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import flipboard.app.R
import flipboard.io.SectionIO
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** The options of a board (a section the user made from topics) shown from its cover or menu. */
object BoardDialogs {
    fun showUserBoardDialog(activity: Activity?, section: Section, method: UsageEvent.MethodEventData, navFrom: String) =
        showBoardDialog(activity, section, method, navFrom)

    fun showBoardDialog(activity: Activity?, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        // With no activity there is nothing to attach the dialog to, so no dialog appears.
        activity ?: return
        AlertDialog.Builder(activity).setTitle(section.title)
            .setItems(arrayOf(activity.getString(R.string.remove_section))) { _, _ -> SectionIO.removeSection(section) }
            .show()
    }
}
