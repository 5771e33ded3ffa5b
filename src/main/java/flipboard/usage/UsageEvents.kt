/*
 * Starts an event and sets section, item and source on it. Each key is set even when its value is
 * null, so null entries stay in data. Callers add further fields and call submit.
 */
package flipboard.usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Usage events about an item in a section. */
object UsageEvents {
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem?, service: String?): UsageEvent =
        UsageEvent.create(action, category)
            .set(UsageEvent.CommonEventData.section_id, section?.remoteId)
            .set(UsageEvent.CommonEventData.item_id, item?.idString)
            .set(UsageEvent.CommonEventData.item_type, item?.type)
            .set(UsageEvent.CommonEventData.source, service)
}
