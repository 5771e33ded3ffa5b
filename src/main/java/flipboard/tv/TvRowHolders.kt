/*
 * View holders for the rows of the TV home, built in code except for the subscription offer. Each
 * bind casts the row item to the type that holder expects and sends taps to TvHomeEventHandler.
 * Carousels hold a horizontal RecyclerView whose adapter is replaced on every bind. Tile rows
 * clear and refill a LinearLayout. The offer is wired once in init and ignores bind. The tile
 * helper makes the padded TextView that all of them use.
 */
package flipboard.tv

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.util.ThanksManager

private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

private fun tile(context: Context, text: String?) = TextView(context).apply {
    this.text = text
    // 8dp in pixels, truncated: density 2.0 gives 16px and density 1.5 gives 12px.
    val pad = (8 * resources.displayMetrics.density).toInt()
    setPadding(pad, pad, pad, pad)
}

/** A section's videos in a horizontal list, with wide tiles in the large style; a tap opens the video. */
class CarouselViewHolder(parent: ViewGroup, private val eventHandler: TvHomeView.TvHomeEventHandler, rowType: RowType) :
    TvViewHolder(RecyclerView(parent.context).apply { layoutParams = RecyclerView.LayoutParams(MATCH, WRAP) }) {
    private val list = itemView as RecyclerView
    // Large carousels get 280dp tiles and all others 160dp, so at density 3.0 that is 840px or
    // 480px.
    private val tileWidth = ((if (rowType == RowType.ITEM_CAROUSEL_LARGE) 280 else 160) * parent.resources.displayMetrics.density).toInt()

    init {
        // Set once, since every bind reuses the same inner list.
        list.layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
    }

    override fun bind(listItem: TvListItem) {
        // A row of another type bound here throws ClassCastException, so each view type must be
        // paired with its matching item type.
        val row = listItem as VideoListItem
        // A new adapter on every bind drops the previous row's tiles and builds them from this
        // row.
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = row.items.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(tile(parent.context, null).apply { layoutParams = RecyclerView.LayoutParams(tileWidth, WRAP) }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item = row.items[position]
                (holder.itemView as TextView).text = item.legacyItem.title
                // The row's sectionId goes along with the item, so the handler knows which section
                // the video was tapped in.
                holder.itemView.setOnClickListener { eventHandler.onItemClick(item, row.sectionId, it) }
            }
        }
    }
}

/** A row of [perRow] section tiles, or of one per line when [perRow] is 0; a tap opens the section. */
open class SectionTilesViewHolder(parent: ViewGroup, private val eventHandler: TvHomeView.TvHomeEventHandler, private val perRow: Int) :
    TvViewHolder(LinearLayout(parent.context).apply {
        /**
         * perRow 0 stacks the tiles vertically at full width, and any other value lays them side
         * by side.
         */
        orientation = if (perRow == 0) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        /**
         * weightSum is perRow rather than the number of links, so a short row leaves a gap: 2
         * links in a row of 3 each take a third of the width.
         */
        weightSum = perRow.toFloat()
        layoutParams = RecyclerView.LayoutParams(MATCH, WRAP)
    }) {
    override fun bind(listItem: TvListItem) {
        val row = itemView as LinearLayout
        // Holders are recycled across rows, so the previous row's tiles are removed first.
        row.removeAllViews()
        (listItem as SectionRow).links.forEach { link ->
            val tile = tile(row.context, link.title).apply { setOnClickListener { eventHandler.onSectionLinkClick(link) } }
            // Width 0 with weight 1 lets the weights decide, so with perRow 4 each tile takes a
            // quarter of the width.
            row.addView(tile, if (perRow == 0) LinearLayout.LayoutParams(MATCH, WRAP) else LinearLayout.LayoutParams(0, WRAP, 1f))
        }
    }
}

/**
 * Three tiles across.
 */
class SectionGridViewHolder(parent: ViewGroup, eventHandler: TvHomeView.TvHomeEventHandler) : SectionTilesViewHolder(parent, eventHandler, 3)

/**
 * Four tiles across.
 */
class PublisherGridViewHolder(parent: ViewGroup, eventHandler: TvHomeView.TvHomeEventHandler) : SectionTilesViewHolder(parent, eventHandler, 4)

/**
 * One tile per line.
 */
class SectionRowViewHolder(parent: ViewGroup, eventHandler: TvHomeView.TvHomeEventHandler) : SectionTilesViewHolder(parent, eventHandler, 0)

/** The offer to subscribe: its button runs login-or-subscribe and removes the row once done; close removes it. */
class SubscriptionCtaViewHolder(parent: ViewGroup, eventHandler: TvHomeView.TvHomeEventHandler) :
    TvViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flipboard_tv_subscription_cta, parent, false)) {
    /**
     * Listeners are set here once because bind does nothing, and the layout must contain both ids.
     */
    init {
        itemView.findViewById<TextView>(R.id.flipboard_tv_cta_button).apply {
            // The label is chosen by ThanksManager when the holder is created and is not refreshed
            // on later binds.
            setText(ThanksManager.getTvButtonTextRes())
            // Both paths end in onReloadRequested. The button passes it as the completion
            // callback, so the reload waits until login or subscribe finishes, while close calls
            // it directly.
            setOnClickListener { eventHandler.onFeedModuleClick { eventHandler.onReloadRequested() } }
        }
        itemView.findViewById<View>(R.id.flipboard_tv_cta_close).setOnClickListener { eventHandler.onReloadRequested() }
    }

    override fun bind(listItem: TvListItem) {}
}
