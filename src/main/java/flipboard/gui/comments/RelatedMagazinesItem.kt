/*
 * A comment list entry of the related-magazines type that holds a list of magazines.
 */
package flipboard.gui.comments

import flipboard.model.Magazine

class RelatedMagazinesItem(val relatedMagazineList: List<Magazine>) : CommentListItem(CommentItemType.RELATED_MAGAZINES)
