/*
 * Each call submits one item-enter usage event; navFrom is fixed per tracker and the rest comes
 * with each call.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Records what a section's feed showed, as usage events. */
class SectionUsageTracker(private val navFrom: String) {
    fun trackUsage(section: Section?, item: FeedItem, type: String, subtype: String, insertIndex: Int) {
        // insertIndex is sent as number_items and subtype as display_style; a null section sends a
        // null section id.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.section_id, section?.remoteId)
            .set(UsageEvent.CommonEventData.item_id, item.idString)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.display_style, subtype)
            .set(UsageEvent.CommonEventData.number_items, insertIndex)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
