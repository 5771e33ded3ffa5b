/*
 * Holds the magazines as MagazineSource wrappers, one row each; setItems replaces the whole list,
 * and each bind sets the row's title, cover and click handler.
 */
package flipboard.gui.section.target

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.model.Magazine
import flipboard.util.ImageLoader

/** Rows of magazines, each with its cover and title; a tap goes to the item click listener. */
class MagazineListAdapter(recyclerView: RecyclerView, showTitles: Boolean, showSections: Boolean, selected: Magazine?) :
    RecyclerView.Adapter<MagazineListAdapter.Holder>() {
    fun interface ItemClickListener {
        fun onItemClick(item: SectionSource)
    }

    private var items: List<SectionSource.MagazineSource> = emptyList()
    private var itemClickListener: ItemClickListener? = null

    fun setItemClickListener(listener: ItemClickListener) {
        // It may be set before or after binding, since rows read the listener when tapped; with
        // none set, a tap does nothing.
        itemClickListener = listener
    }

    fun setItems(magazines: List<Magazine>) {
        items = magazines.map { SectionSource.MagazineSource(it) }
        // notifyDataSetChanged rebinds every row because the old and new lists are not compared.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_list_row, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.magazine.title
        ImageLoader.with(holder.itemView.context).load(item.magazine.image).into(holder.image)
        // The handler is set on every bind because holders are reused for other positions; the
        // captured item is the wrapper for this position.
        holder.itemView.setOnClickListener { itemClickListener?.onItemClick(item) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.magazine_image)
        val title: TextView = view.findViewById(R.id.magazine_title)
    }
}
