/*
 * Two choices for what a reply is aimed at: the whole thread or a single comment.
 */
package flipboard.gui.comments

enum class ReplyTarget {
    REPLY_TO_THREAD,
    REPLY_TO_COMMENT
}
