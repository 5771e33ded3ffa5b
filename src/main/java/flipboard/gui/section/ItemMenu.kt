package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.PopupMenu
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section

/** The overflow menu of an item: share its link. */
object ItemMenu {
    fun showOverflowMenu(activity: Activity, anchor: View, item: FeedItem, section: Section, itemView: View, parent: View, backgroundAttr: Int,
            startIntent: Boolean, dismissItem: Boolean, fromModule: Boolean) {
        val url = item.sourceURL ?: return
        PopupMenu(activity, anchor).apply {
            menu.add(R.string.share).setOnMenuItemClickListener {
                activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null))
                true
            }
        }.show()
    }
}
