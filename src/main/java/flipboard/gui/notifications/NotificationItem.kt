/*
 * Lets one list hold notifications and other rows under a single type. The factories fill in the
 * type code, and only fromFeedItem passes a real feed item.
 */
package flipboard.gui.notifications

import flipboard.model.FeedItem

/**
 * A row of the notifications lists by [type]: 0 a notification, 1 a header, 2 the loading row, 3 the shared-with-you
 * row, 4 the network error row. Rows that are not notifications carry an empty [feedItem].
 */
class NotificationItem(val type: Int, val feedItem: FeedItem = FeedItem(), val title: String? = null) {
    companion object {
        fun fromFeedItem(item: FeedItem) = NotificationItem(0, item)
        fun loading() = NotificationItem(2)
        fun sharedWithYouRow() = NotificationItem(3)
        fun networkError() = NotificationItem(4)
    }
}
