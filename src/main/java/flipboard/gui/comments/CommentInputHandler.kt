/*
 * Keeps the current reply target for the comment input and builds mention suggestions from the
 * comments on the current item. Because the setters are private, setReplyToComment and
 * setReplyToThread are the only writers of feedItem, commentary and replyMode.
 * searchMentionCandidates reads feedItem, so it yields nothing until one of those methods has
 * supplied an item that carries commentary.
 */
package flipboard.gui.comments

import android.content.Context
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import io.reactivex.rxjava3.core.Observable
import flipboard.app.R
import toolkit.util.matchesSearchTerm

class CommentInputHandler(val editText: FLMentionEditText?) {
    var feedItem: FeedItem? = null
        private set(value) {
            field = value
        }

    var commentary: Commentary? = null
        private set(value) {
            field = value
        }

    var replyMode = ReplyTarget.REPLY_TO_THREAD
        private set(value) {
            field = value
        }

    fun searchMentionCandidates(context: Context, searchTerm: String): Observable<SearchResultItem> {
        return feedItem
            ?.commentary
            ?.commentary
            ?.let { comments ->
                val resolvedSearchTerm = searchTerm.substring(1, searchTerm.length)
                // The same pixel size is used for width and height when choosing the best-fit
                // avatar URL.
                val imageSize = context.resources.getDimensionPixelSize(R.dimen.mention_image_size)
                Observable.fromIterable(comments)
                    .filter {
                        ("comment" == it.type && it.authorDisplayName.matchesSearchTerm(resolvedSearchTerm, true))
                    }
                    .map { comment ->
                        SearchResultItem().also { searchItem ->
                            searchItem.userid = comment.userid
                            searchItem.title = comment.authorDisplayName
                            searchItem.feedType = SearchResultItem.FEED_TYPE_PROFILE
                            searchItem.description = context.resources.getString(R.string.reply)
                            comment.authorImage?.let {
                                searchItem.imageURL = it.getBestFitUrl(imageSize, imageSize)
                            }
                        }
                    }
            } ?: Observable.empty()
    }

    /**
     * Points the reply at one comment and sets the mode to REPLY_TO_COMMENT.
     */
    fun setReplyToComment(feedItem: FeedItem, commentary: Commentary) {
        this.feedItem = feedItem
        this.commentary = commentary
        this.replyMode = ReplyTarget.REPLY_TO_COMMENT
    }

    /**
     * Points the reply at the whole thread and clears any earlier comment target; passing a null
     * item leaves mention search empty.
     */
    fun setReplyToThread(feedItem: FeedItem?) {
        this.feedItem = feedItem
        this.commentary = null
        this.replyMode = ReplyTarget.REPLY_TO_THREAD
    }
}
