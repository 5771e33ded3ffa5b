/*
 * Hosts a RecyclerView inside a SwipeRefreshLayout and tracks which on-screen item holders are
 * switched on through FlipAnimator, and how much of an ActivePageViewHolder is showing. Callers
 * must set the RecyclerView's LinearLayoutManager and adapter before calling attachListeners.
 * After that, adapter changes, layout passes, vertical scrolls and child attach/detach events all
 * lead into updateVisibleItems or the activate/deactivate helpers. setPageActive gates the work: a
 * forced update measures visibility and switches holders on only while the page is active, and an
 * unforced update switches the visible holders off and reports 0. The set of active holders and
 * the last reported percent are state shared by all these paths.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.app.R
import common.util.page.PageActiveListener
import flipboard.flip.FlipAnimator
import flipboard.util.AccountUtil

/**
 * Wraps a RecyclerView and computes the active elements to report visibility
 * to the current Page.
 *
 * The active elements are the items that should be observing scroll and active
 * position changes.
 */
class ActivePageRecyclerViewWrapper(context: Context) : FrameLayout(context), PageActiveListener {
    val swipeRefreshLayout: SwipeRefreshLayout
    val recyclerView: RecyclerView
    /**
     * The lazy cast needs a LinearLayoutManager on the RecyclerView before first use, because
     * findFirstVisibleItemPosition and findLastVisibleItemPosition come from that class.
     */
    private val layoutManager: LinearLayoutManager by lazy {
        recyclerView.layoutManager as LinearLayoutManager
    }
    /**
     * Read by updateVisibleItems: a forced update measures and activates holders only while this
     * is true.
     */
    private var active = false

    /**
     * Holders currently switched on through FlipAnimator; checking membership keeps activate and
     * deactivate from toggling the same holder twice.
     */
    private val visibleViewHolders = mutableSetOf<RecyclerView.ViewHolder>()
    /**
     * One value shared by every ActivePageViewHolder; the callback fires only when a new percent
     * differs from it, so a first report of 0 is silent.
     */
    private var lastReportedPercent = 0
    /**
     * Receives a visible percent from 0 to 100, and only for ActivePageViewHolder items.
     */
    var onHeaderViewVisibilityChange: ((Int) -> Unit)? = null

    val floatingViewCoordinator: FloatingViewCoordinator

    init {
        // Built first because the RecyclerView is added inside it rather than directly to this
        // layout.
        swipeRefreshLayout = SwipeRefreshLayout(context).also {
            addView(it)
        }

        recyclerView = RecyclerView(context).apply {
            id = R.id.active_page_recycler_view
            swipeRefreshLayout.addView(this)
        }

        // Created only after recyclerView is assigned, since the coordinator is given both this
        // wrapper and the list.
        floatingViewCoordinator = FloatingViewCoordinator(this, recyclerView)
    }

    /**
     * The boolean returned to the parent is exactly the coordinator's result.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Touch events are handed over to the FloatingViewCoordinator
        return floatingViewCoordinator.handleTouchEvent(ev)
    }

    /**
     * Marker type: only holders that implement it feed onHeaderViewVisibilityChange.
     */
    interface ActivePageViewHolder

    override fun setPageActive(active: Boolean): Boolean {
        // Set before updateVisibleItems because the forced path checks it. With true, the visible
        // holders are measured and switched on; with false, they are all switched off and reported
        // at 0.
        this.active = active
        updateVisibleItems(active)

        floatingViewCoordinator.setActive(active)
        // Returns the flag it was given.
        return active
    }

    /**
     * Attach all necessary Listeners
     *
     * Throws an [IllegalStateException] if there is no pre-set [RecyclerView.LayoutManager] in the [RecyclerView]
     * Throws an [IllegalStateException] if there is no pre-set [RecyclerView.Adapter] in the [RecyclerView]
     */
    fun attachListeners() {
        // Checked up front because the observer below attaches to the adapter and every update
        // reads the layout manager.
        if (recyclerView.layoutManager == null || recyclerView.adapter == null) {
            throw IllegalStateException("Calling init() before setting RecyclerView's Layout Manager and Adapter")
        }

        with(recyclerView) {
            adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    // A full data change switches off every visible holder and reports 0, until a
                    // later layout or scroll measures them again.
                    updateVisibleItems(false)
                }

                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                    val visibleViewsRange = getVisibleViewsRange()
                    // Only changes starting at or before the last visible position can alter what
                    // is on screen. With nothing visible, the last position is NO_POSITION (-1), so
                    // the change is ignored.
                    if (positionStart <= visibleViewsRange.second ) {
                        updateVisibleItems(false)
                    }
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    val visibleViewsRange = getVisibleViewsRange()
                    if (positionStart <= visibleViewsRange.second) {
                        updateVisibleItems(false)
                    }
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    val visibleViewsRange = getVisibleViewsRange()
                    if (positionStart <= visibleViewsRange.second ) {
                        updateVisibleItems(false)
                    }
                }
            })

            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Runs after each layout pass of the view tree and measures every visible item
                    // again.
                    updateVisibleItems(true)
                }
            })

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Only vertical movement triggers measuring again; a scroll that is purely
                    // horizontal is ignored.
                    if (dy != 0) {
                        updateVisibleItems(true)
                    }
                }
            })

            addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    // An attached holder starts inactive at 0 until the next layout or scroll
                    // measures it.
                    with(getChildViewHolder(view)) {
                        deactivateViewHolder(this)
                        reportPercentVisible(this, 0)
                    }
                }

                // A detached holder, such as one scrolled out of view, is switched off.
                override fun onChildViewDetachedFromWindow(view: View) {
                    deactivateViewHolder(getChildViewHolder(view))
                }
            })
        }
    }

    /**
     * With force false, every item from the first to the last visible position is switched off and
     * reported at 0. With force true, each item is measured if the page is active, and nothing
     * happens otherwise.
     */
    private fun updateVisibleItems(force: Boolean) {
        val (firstVisible, lastVisible) = getVisibleViewsRange()
        // Skips the loop when nothing is laid out (NO_POSITION) or when the range is inverted.
        if (firstVisible != RecyclerView.NO_POSITION && lastVisible != RecyclerView.NO_POSITION && firstVisible <= lastVisible) {
            for (i in firstVisible..lastVisible) {
                // Positions whose view the layout manager cannot find are skipped.
                layoutManager.findViewByPosition(i)?.let { view ->
                    val viewHolder = recyclerView.getChildViewHolder(view)
                    if (!force) {
                        deactivateViewHolder(viewHolder)
                        reportPercentVisible(viewHolder, 0)
                    } else if (active) {
                        val percentVisible: Int
                        val visibleRect = Rect()
                        // The rect is in the child's own coordinates, so clipping shows up as a
                        // top above 0 or a bottom below the view's height.
                        view.getLocalVisibleRect(visibleRect)

                        val isPartiallyVisibleAtTop = visibleRect.top > 0 && visibleRect.top < view.height
                        val isPartiallyVisibleAtBottom = visibleRect.bottom in 1..(view.height - 1)
                        val isFullyVisible = visibleRect.top == 0 && visibleRect.bottom == view.height

                        percentVisible = when {
                            // Integer percent, truncated: a 400-pixel view with a visible rect
                            // from top 100 to bottom 400 gives 100 * 300 / 400 = 75.
                            isPartiallyVisibleAtTop || isPartiallyVisibleAtBottom -> (100 * visibleRect.height()) / view.height
                            isFullyVisible -> 100
                            else -> 0
                        }

                        if (percentVisible > 0) {
                            activateViewHolder(viewHolder)
                            reportPercentVisible(viewHolder, percentVisible)
                        } else {
                            deactivateViewHolder(viewHolder)
                            reportPercentVisible(viewHolder, 0)
                        }
                    }
                }
            }
        }
    }

    private fun getVisibleViewsRange(): Pair<Int, Int> {
        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        return Pair(firstVisibleItem, lastVisibleItem)
    }

    private fun reportPercentVisible(viewHolder: RecyclerView.ViewHolder, percentVisible: Int) {
        // Other holders are still activated and deactivated, but they never reach the callback.
        if (viewHolder !is ActivePageViewHolder) return
        if (lastReportedPercent != percentVisible) {
            lastReportedPercent = percentVisible
            onHeaderViewVisibilityChange?.invoke(percentVisible)
        }
    }

    private fun activateViewHolder(viewHolder: RecyclerView.ViewHolder) {
        // The trace is written on every call, even when the holder is already active.
        AccountUtil.trace("ActivePageRecyclerViewWrapper:notifyViewVisible")
        if (!visibleViewHolders.contains(viewHolder)) {
            FlipAnimator.setActive(viewHolder.itemView, true)
            visibleViewHolders.add(viewHolder)
        }
    }

    private fun deactivateViewHolder(viewHolder: RecyclerView.ViewHolder) {
        AccountUtil.trace("ActivePageRecyclerViewWrapper:notifyViewInvisible")
        if (visibleViewHolders.contains(viewHolder)) {
            FlipAnimator.setActive(viewHolder.itemView, false)
            visibleViewHolders.remove(viewHolder)
        }
    }
}
