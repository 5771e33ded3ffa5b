/*
 * Builds the mute menu and the hide action; both post to the server through postItemAction and
 * report the outcome with a toast.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.itemFields
import flipboard.util.postItemAction
import flipboard.util.showActions
import flipboard.util.toast
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Showing less of what an item comes from (muting its author or site) and hiding an item. */
object SectionOpener {
    fun buildMuteTitle(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String): String = activity.getString(R.string.mute_title)

    /** Offers to mute the item's author or its site; the choice goes to the server. */
    fun showMuteOptions(activity: FlipboardActivity, item: FeedItem, section: Section?, title: String, navFrom: String) {
        // The domain is sourceDomain, else the host OkHttp parses from sourceURL; a missing or
        // unparsable part is left out, so the menu has two, one or no entries.
        val targets = listOfNotNull(item.authorDisplayName?.let { "author" to it }, (item.sourceDomain ?: item.sourceURL?.toHttpUrlOrNull()?.host)?.let { "domain" to it })
        activity.showActions(title, targets.map { (type, name) ->
            activity.getString(R.string.mute_target, name) to {
                // A null section sends a null sectionid.
                postItemAction("mute", mapOf("type" to type, "value" to name, "sectionid" to section?.remoteId)) { ok ->
                    activity.toast(if (ok) R.string.muted else R.string.error_try_again_later)
                }
            }
        })
    }

    /** Hides the item from the section, on the server and in the items shown (the section's lists hear of it). */
    fun hideItem(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String) {
        postItemAction("hide", itemFields(section, item)) { ok ->
            if (ok && synchronized(section) { section.items.removeAll { it.id == item.id } }) section.itemEventBus.post(Section.SectionItemEvent.ItemRemoved(item))
            activity.toast(if (ok) R.string.hidden else R.string.error_try_again_later)
        }
    }
}
