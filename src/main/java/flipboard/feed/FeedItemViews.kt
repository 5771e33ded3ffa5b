/*
 * Declares the callbacks a feed item view uses to report taps on its overflow, action and like
 * controls to its host.
 */
package flipboard.feed

import android.view.View
import flipboard.model.FeedItem

/** What the views of feed items report to their host. */
object FeedItemViews {
    interface ActionListener {
        fun onOverflowClicked(item: FeedItem, overflowButton: View, itemView: View, shouldDismissItem: Boolean, shouldStartIntent: Boolean)
        fun onActionClicked(item: FeedItem, itemView: View)
        fun onLikeClicked(item: FeedItem, itemForLikes: FeedItem)
    }
}
