package flipboard.gui.section

import flipboard.model.FeedItem

/** A page of the feed: the items laid out together and the kind of page. */
class Group(val pageType: PageType, val items: List<FeedItem>) {
    enum class PageType { REGULAR, AD }
}
