/*
 * Base type for the rows of the comment list, each tagged with its kind.
 */
package flipboard.gui.comments

sealed class CommentListItem(val kind: CommentItemType)
