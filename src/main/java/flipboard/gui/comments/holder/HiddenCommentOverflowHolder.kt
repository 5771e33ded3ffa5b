/*
 * Binds a hidden-comment overflow row. The fixed message text is set once when the holder is
 * built. Each bind then shows how many comments are hidden and sends taps to the listener together
 * with the overflow that was bound.
 */
package flipboard.gui.comments.holder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import app.res.Toaster
import flipboard.gui.bindItemView
import flipboard.gui.comments.HiddenCommentOverflow

class HiddenCommentOverflowHolder(private val clickListener: OnOverflowClickListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface OnOverflowClickListener {
        fun onOverflowClick(overflow: HiddenCommentOverflow)
    }

    companion object {
        val duration: Int = Toaster.DURATION
    }

    private val displayMessageTextView: TextView by bindItemView(R.id.display_message)
    private val overflowCountTextView: TextView by bindItemView(R.id.count_text)

    init {
        displayMessageTextView.text = itemView.context.resources.getString(R.string.hidden_comments_message)
    }

    fun bind(hiddenCommentOverflow: HiddenCommentOverflow) {
        // The count is the size of the hidden list, so an empty list shows 0.
        overflowCountTextView.text = hiddenCommentOverflow.hiddenCommentsList.size.toString()
        // The tap handler is replaced on every bind, so a recycled holder reports only the
        // overflow it was last bound to; with a null listener, taps do nothing.
        itemView.setOnClickListener {
            clickListener?.onOverflowClick(hiddenCommentOverflow)
        }
    }
}
