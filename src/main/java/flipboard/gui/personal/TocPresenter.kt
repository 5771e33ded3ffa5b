/*
 * A plain RecyclerView of text rows, filled each time the page is shown from a copy of the user's
 * sections. Changes made while the page is visible therefore appear only when it is next shown.
 * Reselecting the tab scrolls back to the top.
 */
package flipboard.gui.personal

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FeedPage
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** The bottom nav's table of contents: the sections the user follows; a tap opens one. */
class TocPresenter(
    private val activity: FlipboardActivity,
    model: HomeCarouselActivity.CarouselModel,
    inBottomNav: Boolean,
) : FeedPage {
    private val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
    private val adapter = SectionsAdapter()

    init {
        list.adapter = adapter
    }

    override fun getView(): View = list

    override fun onPageShown(savedInstanceState: Bundle?, pageLoad: String?) {
        adapter.sections = FlipboardManager.instance.user.sections.toList()
        adapter.notifyDataSetChanged()
    }

    override fun onPageHidden() {}

    fun onTabReselected() {
        list.scrollToPosition(0)
    }

    private inner class SectionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var sections = emptyList<Section>()

        override fun getItemCount() = sections.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Padding is in pixels and the text size is in sp.
            val row = TextView(parent.context).apply { setPadding(48, 32, 48, 32); textSize = 18f }
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // A section with no title shows its remoteId.
            val section = sections[position]
            (holder.itemView as TextView).text = section.title ?: section.remoteId
            // Set on every bind because holders are reused for other positions; a tap opens the
            // section with "toc" as where it came from.
            holder.itemView.setOnClickListener { SectionNavigator.forSection(section).open(activity, "toc") }
        }
    }
}
