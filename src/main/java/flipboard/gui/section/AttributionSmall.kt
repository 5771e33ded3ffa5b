/*
 * A single-line text view showing an item's author and age, which can also stand as the card's
 * first action view.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.getThemeColor
import flipboard.util.formatTimestamp

/** The one-line attribution of a small card: the item's author and age. Tapping it opens the item's social options. */
class AttributionSmall(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        maxLines = 1
    }

    fun shouldShow() = true

    fun hasAttribution() = !text.isNullOrEmpty()

    fun bind(section: Section, item: FeedItem) {
        // A dateCreated of zero or less gives no age, so only the author is shown.
        val age = item.dateCreated.takeIf { it > 0 }?.let { formatTimestamp(it, context, true) }
        // listOfNotNull drops the missing part, so the dot appears only when both exist; with
        // neither the text is empty and hasAttribution returns false.
        text = listOfNotNull(item.authorDisplayName, age).joinToString(" · ")
    }

    fun getActionView(index: Int): View? = takeIf { index == 0 }

    fun setInverted(inverted: Boolean) =
        setTextColor(if (inverted) context.getThemeColor(R.attr.attribution_text_inverted) else context.getColor(R.color.attribution_text))
}
