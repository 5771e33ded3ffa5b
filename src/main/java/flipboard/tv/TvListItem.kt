/*
 * Base of TV home row models; each carries the RowType it renders as.
 */
package flipboard.tv

abstract class TvListItem(val viewType: RowType)
