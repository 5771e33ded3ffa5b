/*
 * Comment list row for an overflow entry, carrying its item and position.
 */
package flipboard.gui.comments

import flipboard.model.CommentaryResult

class CommentOverflowItem(val item: CommentaryResult.Item, val position: Int) :
    CommentListItem(CommentItemType.COMMENT_OVERFLOW)
