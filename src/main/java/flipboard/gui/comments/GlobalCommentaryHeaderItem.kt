/*
 * Comment list row that heads the global commentary for an item.
 */
package flipboard.gui.comments

import flipboard.model.CommentaryResult

class GlobalCommentaryHeaderItem(val commentaryResultItem: CommentaryResult.Item) : CommentListItem(CommentItemType.GLOBAL_COMMENTARY_HEADER)
