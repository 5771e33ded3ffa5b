/*
 * A comment list entry of the local commentary header type, holding an optional section and a feed
 * item.
 */
package flipboard.gui.comments

import flipboard.model.FeedItem
import flipboard.service.Section

class LocalCommentaryHeader(val section: Section?, val item: FeedItem) : CommentListItem(CommentItemType.LOCAL_COMMENTARY_HEADER)
