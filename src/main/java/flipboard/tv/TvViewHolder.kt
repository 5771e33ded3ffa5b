/*
 * Base row holder; subclasses display the TvListItem passed to bind.
 */
package flipboard.tv

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class TvViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(listItem: TvListItem)
}
