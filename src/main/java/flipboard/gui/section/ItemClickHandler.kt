package flipboard.gui.section

import android.app.Activity
import android.view.View
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.Section
import flipboard.util.FlipboardNavigator

/** What a tap on an item opens. */
object ItemClickHandler {
    fun handleClick(item: ValidItem<FeedItem>, section: Section, index: Int, activity: Activity?, inBackground: Boolean, v: View, usageNavFrom: String) =
        FlipboardNavigator.openItemDetail(activity!!, section, item.legacyItem, usageNavFrom, false, true, null)
}
