/*
 * A reply-to-thread button entry holding its feed item, its position and whether replying is
 * enabled.
 */
package flipboard.gui.comments

import flipboard.model.FeedItem

class ReplyToThreadButtonItem(val feedItem: FeedItem, val position: Int, val replyEnabled: Boolean) : CommentListItem(
    CommentItemType.REPLY_TO_THREAD_BUTTON
)
