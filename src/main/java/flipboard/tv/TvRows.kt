package flipboard.tv

import flipboard.model.ValidSectionLink

/** How a row of the TV tab is shown; its ordinal is the adapter's view type. */
enum class RowType { GROUP_HEADER, ITEM_CAROUSEL_LARGE, ITEM_CAROUSEL_SMALL, SECTION_GRID_ROW, PUBLISHER_GRID_ROW, SECTION_ROW, MODULE_SUBSCRIPTION_CTA }

/** The in-feed offer to subscribe. */
class SubscriptionCtaRow : TvListItem(RowType.MODULE_SUBSCRIPTION_CTA)

/** A row of section tiles. */
open class SectionRow(val links: List<ValidSectionLink>, viewType: RowType = RowType.SECTION_GRID_ROW) : TvListItem(viewType)

/** A row of publisher tiles. */
class PublisherRow(links: List<ValidSectionLink>) : SectionRow(links, RowType.PUBLISHER_GRID_ROW)
