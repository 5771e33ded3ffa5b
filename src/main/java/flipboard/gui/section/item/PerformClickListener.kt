/*
 * Relays a click on any view to the given video item view's own click handling.
 */
package flipboard.gui.section.item

import android.view.View

internal class PerformClickListener internal constructor(private val itemView: VideoItemView) : View.OnClickListener {

    override fun onClick(view: View) {
        itemView.performClick()
    }
}
