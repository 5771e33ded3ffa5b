/*
 * Builds item events on top of UsageEvents.create in the item category, adds nav_from and each
 * report's own fields, then submits at once. Some keys carry other meanings here. reportItemViewed
 * puts pages viewed in num_items, total pages in number_items and time spent in type.
 * Quarter-based reports store a percentage in num_items.
 */
package flipboard.usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData

/** Usage events about items: opened, viewed, read through, and video playback. */
object UsageHelper {
    /**
     * source starts as null here, and reports that take one set it again afterwards, which
     * overwrites the null.
     */
    private fun itemEvent(action: UsageEvent.EventAction, item: FeedItem, section: Section?, navFrom: String?) =
        UsageEvents.create(UsageEvent.EventCategory.item, action, section, item, null).set(CommonEventData.nav_from, navFrom)

    @JvmStatic
    fun reportItemOpened(item: FeedItem, section: Section?, navFrom: String?, source: String?, method: String?) =
        itemEvent(UsageEvent.EventAction.enter, item, section, navFrom).set(CommonEventData.source, source).set(CommonEventData.method, method).submit()

    /**
     * When not fullscreen, display_style is set to null, so the key is still present.
     */
    @JvmStatic
    fun reportItemViewed(item: FeedItem, section: Section?, fullscreen: Boolean, pagesViewed: Int, pages: Int, timeSpent: Long, navFrom: String?, source: String?) =
        itemEvent(UsageEvent.EventAction.exit, item, section, navFrom).set(CommonEventData.num_items, pagesViewed).set(CommonEventData.number_items, pages)
            .set(CommonEventData.display_style, if (fullscreen) "fullscreen" else null).set(CommonEventData.type, timeSpent).set(CommonEventData.source, source).submit()

    /** Marks each quarter of the video reached (0, 25, 50, 75 and 100 percent) in [viewedFlags], reporting each once. */
    fun markAsRead(item: FeedItem, section: Section?, percent: Int, viewedFlags: BooleanArray, navFrom: String?) {
        // Integer division picks the quarter. Percent 60 gives 2, percent 100 gives 4, and -10
        // gives 0. Values past the array are clamped to its last index, and an empty array makes
        // coerceIn throw.
        val quarter = (percent / 25).coerceIn(0, viewedFlags.size - 1)
        // A quarter already flagged is skipped, so seeking back and playing again reports nothing
        // new. The caller must pass the same array across calls, with five entries to reach 100.
        if (!viewedFlags[quarter]) {
            viewedFlags[quarter] = true
            // Reports the quarter's start, so percent 99 is reported as 75.
            itemEvent(UsageEvent.EventAction.tap_action, item, section, navFrom).set(CommonEventData.num_items, quarter * 25).submit()
        }
    }

    /**
     * furthestQuarter is scaled the same way, so 3 is reported as 75, and success is true only
     * when playTime is above 0.
     */
    fun reportVideoCompletionEvent(item: FeedItem, section: Section?, playTime: Long, furthestQuarter: Int, buffering: Int, startMethod: String?,
            autoStarted: Boolean, adPlayed: Boolean, navFrom: String?) =
        itemEvent(UsageEvent.EventAction.exit, item, section, navFrom).set(CommonEventData.type, "video").set(CommonEventData.num_items, furthestQuarter * 25)
            .set(CommonEventData.method, startMethod).set(CommonEventData.success, playTime > 0).submit()
}
