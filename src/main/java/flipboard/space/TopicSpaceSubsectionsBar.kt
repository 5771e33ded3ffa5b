/*
 * bind rebuilds the row of tiles and keeps the holder it was given. From then on every scroll
 * writes the x offset into that holder. A later bind with the same holder scrolls back to it. The
 * holder is the caller's own object, shared rather than copied.
 */
package flipboard.space

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.ValidSectionLink

/** A topic's featured subtopics in a row that scrolls sideways; the current topic's is selected. */
class TopicSpaceSubsectionsBar(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {
    /**
     * HorizontalScrollView allows a single direct child, so all tiles go into this row.
     */
    private val row = LinearLayout(context).also { addView(it) }
    private var savedState: TopicSpaceController.SavedStateHolder? = null

    fun bind(subsections: List<ValidSectionLink>, remoteId: String, savedState: TopicSpaceController.SavedStateHolder?, onClick: (ValidSectionLink) -> Unit) {
        this.savedState = savedState
        row.removeAllViews()
        subsections.forEach { link ->
            row.addView(TextView(context).apply {
                text = link.title
                // Selection compares remoteIds, so no tile is selected when the current topic is
                // not among the subsections.
                isSelected = link.remoteId == remoteId
                // These are raw pixels, not dp.
                setPadding(24, 12, 24, 12)
                setOnClickListener { onClick(link) }
            })
        }
        // Posted because the new tiles are not laid out yet, and HorizontalScrollView limits
        // scrollTo to the child's width, which is still 0 at this point.
        savedState?.let { post { scrollTo(it.subsectionsScrollX, 0) } }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // With a null holder the offset is simply not kept.
        savedState?.subsectionsScrollX = l
    }
}
