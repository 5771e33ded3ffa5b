/*
 * Forwards taps and long presses on a card's image to the card view, so the card's own listeners
 * handle them; a long press reports whether the card consumed it.
 */
package flipboard.gui.section.item

import android.view.View

/** A tap on a card's image is a tap on the card. */
internal class ImageClickListener(private val itemView: FeedItemView2) : View.OnClickListener {
    override fun onClick(view: View) {
        // performClick runs the card's click listener as if the card itself had been tapped.
        itemView.performClick()
    }
}

/** A long press on a card's image is a long press on the card. */
internal class ImageLongClickListener(private val itemView: FeedItemView2) : View.OnLongClickListener {
    override fun onLongClick(view: View) = itemView.performLongClick()
}

/** A tap on a carousel card's image is a tap on the card. */
internal class ClickListener(private val itemView: CarouselItemView) : View.OnClickListener {
    override fun onClick(view: View) {
        itemView.performClick()
    }
}

/** A long press on a carousel card's image is a long press on the card. */
internal class LongClickListener(private val itemView: CarouselItemView) : View.OnLongClickListener {
    override fun onLongClick(view: View) = itemView.performLongClick()
}
