/*
 * Fetches an item's comments into the item itself and turns them into a flat list of row objects,
 * whose class picks the view type and the holder. Two flags, showAll and showHidden, shape that
 * list. Both start false and are only ever set to true, and each change rebuilds every row through
 * buildRows. The adapter also serves the holders' callbacks: votes go to the server, the overflow
 * row reveals hidden comments locally, and the remainder row fetches again before showing all
 * comments.
 */
package flipboard.gui.comments

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.gui.comments.holder.HiddenCommentOverflowHolder
import flipboard.gui.comments.holder.RemainderViewHolder
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.applySchedulers

/** The rows of an item's comments: comments with their replies, an "N more" row and an "N hidden" row. */
class CommentsAdapter(val item: FeedItem, private val input: CommentInputHandler) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    CommentViewHolder.VoteListener, HiddenCommentOverflowHolder.OnOverflowClickListener, RemainderViewHolder.OnRemainderClickListener {
    /** A comment row: its comment, its depth and the comment it answers. */
    class CommentRow(val comment: Commentary, val level: Int, val parent: Commentary?)
    class Remainder(val count: Int)

    var rows: List<Any> = emptyList()
        private set
    private var showHidden = false
    private var showAll = false

    /** Fetches the item's comments and shows them. */
    fun load(onLoaded: () -> Unit = {}) {
        val api = FlipboardManager.instance.flapClient.api
        // Only the first result's commentary is kept. It is written into the item so that update
        // and later rebuilds read the same list, and no result gives an empty list.
        api.comments(item.idString, FlipboardManager.instance.user.uid).applySchedulers().subscribe({ result ->
            item.commentary.commentary = result.items?.firstOrNull()?.commentary.orEmpty()
            // Runs before update, so a flag it sets, as onRemainderClick does, already shapes this
            // rebuild.
            onLoaded()
            update()
        }, {})
    }

    private fun update() {
        rows = buildRows(item.commentary.commentary.orEmpty(), showAll, showHidden, item)
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    /**
     * The view type is the enum's ordinal, which onCreateViewHolder turns back into the enum with
     * values(). Any row that is neither a comment nor a remainder counts as the hidden-comment
     * overflow.
     */
    override fun getItemViewType(position: Int) = when (rows[position]) {
        is CommentRow -> CommentItemType.COMMENT
        is Remainder -> CommentItemType.REMAINDER
        else -> CommentItemType.HIDDEN_COMMENT_OVERFLOW
    }.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (CommentItemType.values()[viewType]) {
            CommentItemType.COMMENT -> CommentViewHolder(input, this, inflater.inflate(R.layout.comment_row, parent, false))
            CommentItemType.REMAINDER -> RemainderViewHolder(this, inflater.inflate(R.layout.comment_remainder_row, parent, false))
            else -> HiddenCommentOverflowHolder(this, inflater.inflate(R.layout.comment_hidden_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is CommentRow -> (holder as CommentViewHolder).bind(row.comment, item, row.level, row.parent)
            is Remainder -> (holder as RemainderViewHolder).bind(item.commentary, row.count)
            is HiddenCommentOverflow -> (holder as HiddenCommentOverflowHolder).bind(row)
        }
    }

    override fun onVote(commentary: Commentary, newVote: Commentary.CommentVote, action: String) {
        // The new vote state is set locally before the request and stays even if the request
        // fails; a comment with no id is changed only locally.
        commentary.commentVoteState = newVote
        val id = commentary.id ?: return
        FlipboardManager.instance.flapClient.api.vote(item.idString, id, action, FlipboardManager.instance.user.uid).applySchedulers().subscribe({}, {})
    }

    override fun onOverflowClick(overflow: HiddenCommentOverflow) {
        showHidden = true
        update()
    }

    override fun onRemainderClick(viewHolder: RemainderViewHolder) {
        // The spinner shows until the fetch finishes and the rows are rebuilt.
        viewHolder.progressBar.visibility = android.view.View.VISIBLE
        load { showAll = true }
    }

    companion object {
        const val PAGE = 3

        /**
         * The visible comments (the first [PAGE] unless [showAll], then an "N more" row), each followed by its replies; then
         * the hidden ones, or one row saying how many are hidden.
         */
        fun buildRows(comments: List<Commentary>, showAll: Boolean, showHidden: Boolean, item: FeedItem): List<Any> {
            // Entries whose type is not "comment" are dropped. For example, 5 visible and 2 hidden
            // comments with both flags false give the first 3 visible comments with their replies,
            // then a Remainder of 2, then one overflow row for the 2 hidden ones.
            val (hidden, visible) = comments.filter { it.type == "comment" }.partition { it.hidden }
            // Replies sit at level 1 under their parent. Only one level is listed, so a reply's
            // own replies get no rows.
            fun rowsOf(list: List<Commentary>) = list.flatMap { c -> listOf(CommentRow(c, 0, null)) + c.replies.orEmpty().map { CommentRow(it, 1, c) } }
            val rows = mutableListOf<Any>()
            rows.addAll(rowsOf(if (showAll) visible else visible.take(PAGE)))
            if (!showAll && visible.size > PAGE) rows += Remainder(visible.size - PAGE)
            if (hidden.isNotEmpty()) rows.addAll(if (showHidden) rowsOf(hidden) else listOf(HiddenCommentOverflow(item.commentary, hidden)))
            return rows
        }
    }
}
