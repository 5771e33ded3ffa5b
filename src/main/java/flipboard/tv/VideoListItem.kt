package flipboard.tv

import flipboard.model.FeedItem
import flipboard.model.VideoItem

/**
 * ListItem with list of VideoItems
 */
class VideoListItem(val items: List<VideoItem<FeedItem>>, val sectionId: String, viewType: RowType) :
        TvListItem(viewType)
