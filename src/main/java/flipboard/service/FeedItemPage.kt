package flipboard.service

import flipboard.model.FeedItem

/**
 * A page of FeedItems.
 *
 * @property resultItems The FeedItems returned in this page.
 * @property hasMore true if there are more pages.
 */
internal class FeedItemPage(val resultItems: List<FeedItem>, var hasMore: Boolean, var refresh: Boolean = false)
