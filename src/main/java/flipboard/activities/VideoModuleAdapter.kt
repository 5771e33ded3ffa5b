/*
 * Adapts a list of videos for a RecyclerView, with a title row at position 0, so each video's
 * adapter position is one more than its index. setItems replaces the whole list; addItem appends a
 * video only if its id is not already present; tapping a row calls the listener with that video
 * and its view.
 */
package flipboard.activities

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.FeedItem
import flipboard.model.VideoUrlItem

/** The "more videos" list: a title row, then one row per video, which plays it when tapped. */
class VideoModuleAdapter(private val listener: VideoModuleView.ModuleActionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var title = ""
    private val videos = mutableListOf<VideoUrlItem<FeedItem>>()

    fun setItems(current: FeedItem?, items: List<VideoUrlItem<FeedItem>>, title: String) {
        this.title = title
        videos.clear()
        videos.addAll(items)
        notifyDataSetChanged()
    }

    fun addItem(item: VideoUrlItem<FeedItem>) {
        if (videos.none { it.id == item.id }) {
            videos.add(item)
            // After the add, videos.size is the new row's adapter position: with three videos
            // before, the fourth lands at position 4, after the title.
            notifyItemInserted(videos.size)
        }
    }

    /**
     * Never 0: an empty list still shows the title row.
     */
    override fun getItemCount() = videos.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context).apply {
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setPadding(32, 24, 32, 24)
    }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView as TextView
        if (position == 0) {
            view.text = title
            // Clears a listener left over from a recycled video row.
            view.setOnClickListener(null)
        } else {
            val video = videos[position - 1]
            view.text = video.legacyItem.strippedTitle
            view.setOnClickListener { listener.onItemPlay(video, it) }
        }
    }
}
