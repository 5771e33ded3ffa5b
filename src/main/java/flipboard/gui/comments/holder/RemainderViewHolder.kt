/*
 * Binds a row that shows a remaining-comment count. bind records the result item, and a tap hands
 * the whole holder to the listener, which can then read that item and reach the exposed progress
 * bar.
 */
package flipboard.gui.comments.holder

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.gui.bindItemView
import flipboard.model.CommentaryResult

class RemainderViewHolder(private var listener: OnRemainderClickListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Null until the first bind; only this class can set it.
     */
    var resultItem: CommentaryResult.Item? = null
        private set
    private val remainderDisplay: TextView by bindItemView(R.id.count_text)
    val progressBar: ProgressBar by bindItemView(R.id.progress_bar)

    fun bind(resultItem: CommentaryResult.Item, remainder: Int) {
        this.resultItem = resultItem
        remainderDisplay.text = remainder.toString()
        // Passes the holder rather than the item, so the listener sees the resultItem from the
        // latest bind; a null listener ignores taps.
        itemView.setOnClickListener { listener?.onRemainderClick(this@RemainderViewHolder) }
    }

    interface OnRemainderClickListener {
        fun onRemainderClick(viewHolder: RemainderViewHolder)
    }
}
