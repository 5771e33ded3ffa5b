/*
 * Spreads a page's active state down its view tree, depth first; a listener can stop the walk
 * below itself.
 */
package flipboard.flip

import android.view.View
import android.view.ViewGroup
import common.util.page.PageActiveListener
import flipboard.toolbox.widget.CarouselPage

/** Tells the views of a page whether the page is active. */
object FlipAnimator {
    /** Walks the tree under [view]; a [PageActiveListener] that returns true keeps its own children. A [CarouselPage] is told too. */
    @JvmStatic
    fun setActive(view: View, active: Boolean) {
        if (view is CarouselPage) view.setCarouselPageActive(active)
        // setPageActive runs for every listener. A view that is also a CarouselPage has already
        // been told above.
        if (view is PageActiveListener && view.setPageActive(active)) return
        if (view is ViewGroup) for (i in 0 until view.childCount) setActive(view.getChildAt(i), active)
    }
}
