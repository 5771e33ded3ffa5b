/*
 * Renders a group header row from a GroupHeaderItem. It shows the title, and shows the view-all
 * control only when a link exists. A click on that control sends the link to the shared
 * TvHomeEventHandler.
 */
package flipboard.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R

class GroupHeaderViewHolder(parent: ViewGroup, private val eventHandler: TvHomeView.TvHomeEventHandler) : TvViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.flipboard_tv_group_header, parent, false)) {
    private val titleView = itemView.findViewById<TextView>(R.id.flipboard_tv_home_group_header_title)
    private val viewAllView = itemView.findViewById<View>(R.id.flipboard_tv_home_group_header_view_all)
    /**
     * Set on each bind. The click listener in init reads it, so a click before the first bind
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var groupHeaderItem: GroupHeaderItem

    override fun bind(listItem: TvListItem) {
        // The unchecked cast means the adapter must route only GroupHeaderItem rows to this
        // holder; any other TvListItem throws ClassCastException.
        groupHeaderItem = listItem as GroupHeaderItem

        titleView.text = groupHeaderItem.title
        viewAllView.visibility = if (groupHeaderItem.link != null) View.VISIBLE else View.GONE
    }

    init {
        viewAllView.setOnClickListener {
            groupHeaderItem.link?.let { eventHandler.onSectionLinkClick(it) }
        }
    }
}
