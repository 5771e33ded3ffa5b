/*
 * Builds a popup menu whose item ids index the action list, so a click runs the action added with
 * that item.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import android.widget.PopupMenu
import androidx.annotation.StringRes

/** A pop-up menu at [anchor] whose items run their actions. */
class ActionMenu(context: Context, anchor: View) {
    private val popup = PopupMenu(context, anchor)
    private val actions = mutableListOf<() -> Unit>()

    fun addMenuItem(@StringRes title: Int, action: () -> Unit) {
        // The id is the action's index: the first item gets 0, the second 1.
        popup.menu.add(0, actions.size, 0, title)
        actions += action
    }

    fun show() {
        popup.setOnMenuItemClickListener { actions[it.itemId](); true }
        popup.show()
    }
}
