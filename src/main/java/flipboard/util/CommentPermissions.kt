package flipboard.util

import android.app.Activity
import android.net.Uri
import android.view.View
import core.util.ViewUtils
import flipboard.gui.section.ItemMenu
import flipboard.model.FeedItem
import flipboard.service.Section

/** The social side of items. */
object CommentPermissions {
    fun showActionMenu(activity: Activity, itemView: View, section: Section, item: FeedItem, navFrom: String, anchor: View?, parent: View, backgroundAttr: Int) =
        ItemMenu.showOverflowMenu(activity, anchor ?: itemView, item, section, itemView, parent, backgroundAttr, true, false, true)

    /** Likes are given on the item's own page. */
    fun likeItem(activity: Activity, section: Section, item: FeedItem, itemForLikes: FeedItem, navFrom: String) {
        itemForLikes.sourceURL?.let { ViewUtils.openUri(activity, Uri.parse(it)) }
    }
}
