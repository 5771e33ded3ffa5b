/*
 * Builds analytics events and keeps them in memory. create starts an event, set chains data fields
 * in insertion order, and submit appends the event to the shared submitted list. That list holds
 * at most the last 200 events. The enums fix the names of actions, categories and data keys, and
 * each constant's name is the name used.
 */
package flipboard.toolbox.usage

import java.util.Collections

/** An analytics event: an action in a category with data fields; [submit] hands it to the in-process [submitted] list. */
class UsageEvent private constructor(val action: EventAction, val category: EventCategory) {
    val data = LinkedHashMap<CommonEventData, Any?>()
    /**
     * Holds the flag from the latest submit.
     */
    var immediate = false
        private set

    /**
     * Setting a key again replaces its value but keeps its first position in the map.
     */
    fun set(key: CommonEventData, value: Any?): UsageEvent = apply { data[key] = value }

    /**
     * Also gives Java callers a no-argument submit().
     */
    @JvmOverloads
    fun submit(immediately: Boolean = false) {
        immediate = immediately
        // The explicit lock makes the add and the trim one step, which the synchronized list alone
        // does not do.
        synchronized(submitted) {
            submitted += this
            // When the list reaches 201 entries the oldest is dropped, so 200 remain. Submitting
            // the same event twice adds it twice.
            if (submitted.size > 200) submitted.removeAt(0)
        }
    }

    enum class EventAction { connect_find_friends, enter, exit, install_attribution, save_image, show_find_friends, subscribe, tap_action, tap_show_less, tap_view_on_web, toggle_on, unsubscribe }
    enum class EventCategory { app, firstlaunch, general, item, push_message, social }
    enum class CommonEventData { display_style, item_id, item_type, method, nav_from, num_items, number_items, section_id, source, success, target_id, type, url }
    enum class EventDataType { adjust_deep_link, flipboard_tv_pitch, home_tab, no_network, notification_settings, reader_mode, settings, user_cancelled, user_cancelled_smartlock }
    enum class MethodEventData { cover, existing_user, feed_module, new_user, overflow_menu, scrollable_pitch, unknown }
    enum class PlaybackStartMethodData { auto_next_click, auto_next_countdown, item, manual_next, manual_previous }
    enum class TargetId { skip, try_free }

    companion object {
        /** The most recently submitted events, oldest first. */
        @JvmField
        val submitted: MutableList<UsageEvent> = Collections.synchronizedList(ArrayList())

        @JvmStatic
        fun create(action: EventAction, category: EventCategory) = UsageEvent(action, category)
    }
}
