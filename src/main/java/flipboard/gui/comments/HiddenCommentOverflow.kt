/*
 * A comment list entry of the hidden-overflow type that carries its result item and the list of
 * hidden comments.
 */
package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.CommentaryResult

class HiddenCommentOverflow(val resultItem: CommentaryResult.Item, val hiddenCommentsList: List<Commentary>) : CommentListItem(
    CommentItemType.HIDDEN_COMMENT_OVERFLOW
)
