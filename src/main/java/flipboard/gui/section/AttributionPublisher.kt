/*
 * Fills a text view with an item's publisher line and recolours it for normal or inverted card
 * backgrounds.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.getThemeColor
import flipboard.util.getByline

/** The publisher line of a card: "By" the item's author, else the site it comes from. */
class AttributionPublisher(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    fun bind(section: Section, item: FeedItem) {
        // The byline comes first, with attribution_link as its link colour, then the source
        // domain, then empty text so a reused view keeps nothing from its last item.
        text = item.getByline(context, context.getColor(R.color.attribution_link)) ?: item.sourceDomain ?: ""
    }

    fun setInverted(inverted: Boolean) =
        setTextColor(if (inverted) context.getThemeColor(R.attr.attribution_text_inverted) else context.getColor(R.color.attribution_text))
}
