package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.comments.CommentsActivity
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** What the user may do with an item's comments. */
object CommentPermissions {
    /** Only the author of a comment may moderate it here. */
    fun canModerate(comment: Commentary) = comment.userid != null && comment.userid == FlipboardManager.instance.user.uid

    /** Opens the item's comments, where the reply is written. */
    fun openReply(feedItem: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String, showKeyboard: Boolean) =
        activity.startActivity(CommentsActivity.createIntent(activity, section, feedItem, navFrom))
}
