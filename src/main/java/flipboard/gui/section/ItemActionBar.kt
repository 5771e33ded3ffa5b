/*
 * Inflates its own layout, then binds its attribution and share button to the latest item passed
 * to bind; isInverted recolours both for inverted backgrounds.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.getThemeColor

/** The row under an item's card: who shared it (when someone did) and the item's actions, the first being share. */
class ItemActionBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Both views come from item_action_bar, which init inflates into this layout.
     */
    private val attribution: ItemActionBarAttribution by bindView(R.id.item_action_bar_attribution)
    private val shareButton: ImageView by bindView(R.id.item_action_bar_share)
    private var item: FeedItem? = null

    var isInverted = false
        set(value) {
            field = value
            attribution.inverted = value
            shareButton.setColorFilter(if (value) context.getThemeColor(R.attr.attribution_text_inverted) else context.getColor(R.color.attribution_text))
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_action_bar, this)
        // The listener reads item at tap time, so it uses the last bound item; before bind, or
        // without a source URL, a tap does nothing.
        shareButton.setOnClickListener { v ->
            item?.sourceURL?.let {
                v.context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it), null))
            }
        }
    }

    fun bind(section: Section, item: FeedItem) {
        this.item = item
        // INVISIBLE rather than GONE keeps the attribution's space, so the share button stays in
        // place either way.
        attribution.visibility = if (item.hasItemActionBarAttribution()) View.VISIBLE else View.INVISIBLE
        // Referred-by data takes precedence over a status item; with neither, nothing is bound.
        if (item.hasReferredByItems()) attribution.bindReferredBy(section, item) else if (item.isStatus()) attribution.bindItem(section, item)
    }

    /** The view of action [index]; only 0 (share) exists. */
    fun findActionView(index: Int): View? = shareButton.takeIf { index == 0 }
}
