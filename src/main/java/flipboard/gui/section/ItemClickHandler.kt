/*
 * Routes a card tap by item kind; the branch order means a section item opens its section even
 * when it is also a video.
 */
package flipboard.gui.section

import android.app.Activity
import android.view.View
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.Section
import flipboard.util.ItemActions

/** What a tap on a card does: a section item opens the section, a video plays, any other item opens. */
object ItemClickHandler {
    fun handleClick(item: ValidItem<FeedItem>, section: Section, index: Int, activity: Activity?, inBackground: Boolean, v: View, usageNavFrom: String) {
        val feedItem = item.legacyItem
        // Without an activity the view's context is used; only the video path receives the
        // activity itself, which may be null.
        val context = activity ?: v.context
        // A link counts only for section items; a section without one falls through to the next
        // cases.
        val link = feedItem.detailSectionLink?.takeIf { feedItem.isSection }
        when {
            link != null -> SectionNavigator.fromSectionLink(link).open(context, usageNavFrom)
            feedItem.isVideo -> ItemActions.openVideo(activity, section.remoteId, item.id, feedItem, feedItem.articleUrl, usageNavFrom, inBackground)
            else -> ItemActions.openItem(context, section, feedItem, usageNavFrom)
        }
    }
}
