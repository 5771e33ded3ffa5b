/*
 * A quote-type comment list entry pairing a commentary with a reply feed item; position defaults
 * to 0.
 */
package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.FeedItem

class QuoteItem(val quote: Commentary, val replyItem: FeedItem, val position: Int = 0) : CommentListItem(CommentItemType.QUOTE)
