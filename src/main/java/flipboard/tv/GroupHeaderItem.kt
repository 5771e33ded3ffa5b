/*
 * Row model for a group header: a title plus an optional section link.
 */
package flipboard.tv

import flipboard.model.ValidSectionLink

class GroupHeaderItem(val title: String, val link: ValidSectionLink? = null) : TvListItem(RowType.GROUP_HEADER)
