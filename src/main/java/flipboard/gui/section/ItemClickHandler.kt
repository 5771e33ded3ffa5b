package flipboard.gui.section

import android.app.Activity
import android.view.View
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.Section
import flipboard.util.FlipboardNavigator

/** What a tap on an item opens. */
object ItemClickHandler {
    fun openItem(item: ValidItem<FeedItem>, section: Section, position: Int, view: View?, activity: Activity, animate: Boolean, origin: String?, navFrom: String) =
        FlipboardNavigator.openItemDetail(activity, section, item.legacyItem, navFrom, false, animate, null)
}
