/*
 * A two-page pager adapter that shows a recent-notifications page at position 0 and a
 * shared-with-you page at position 1. Both page objects are built once in the constructor and
 * reused, so paging away and back re-adds the same views. The ViewPager reports the selected page
 * through setPrimaryItem, and setActive switches the adapter on or off. Together they make sure
 * onShow reaches a page only once per selection while the adapter is active. The owner pushes data
 * and refresh state through the setters, which forward them to the matching page.
 */
package flipboard.gui.notifications

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import flipboard.activities.FlipboardActivity
import flipboard.gui.tabs.TabPage
import flipboard.app.R

class NotificationsPagerAdapter(private val activity: FlipboardActivity, onRefresh: () -> Unit) : PagerAdapter(), TabPage {
    private val notificationsView = NotificationsView(activity, null, onRefresh)
    private val sharedWithYouView = SharedWithYouView(activity, null, onRefresh)
    /**
     * Gates onShow dispatch and is changed only by setActive.
     */
    private var active = false
    /**
     * Stays -1 until the ViewPager first calls setPrimaryItem, so scrollCurrentToTop does nothing
     * before then.
     */
    private var currentPosition = -1
    /**
     * Holds the page that last received onShow. It is reset to -1 while inactive, so that
     * reactivating fires onShow again for the same page.
     */
    private var lastSelectedPosition = -1

    override fun getTabIconRes(position: Int): Int {
        return 0
    }

    override fun getTabStyle(position: Int): Int {
        return 0
    }

    override fun getPageTitle(position: Int): CharSequence {
        return activity.getString(when (position) {
            0 -> R.string.notifications_recent_title
            1 -> R.string.notifications_shared_with_you_title
            else -> throw IllegalArgumentException("Can't get title for position $position")
        })
    }

    /**
     * The ViewPager can call this many times for the same position, which is why the page-enter
     * dispatch de-duplicates.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        currentPosition = position
        dispatchPageEnter(position)
    }

    /**
     * Trace: while inactive, last is -1. After setActive(true) with current 0,
     * notificationsView.onShow runs and last becomes 0. Later setPrimaryItem(0) calls do nothing.
     * setPrimaryItem(1) then fires sharedWithYouView.onShow. A position of -1 matches no branch.
     */
    private fun dispatchPageEnter(position: Int) {
        if (active) {
            if (lastSelectedPosition != position) {
                lastSelectedPosition = position
                when (position) {
                    0 -> notificationsView.onShow()
                    1 -> sharedWithYouView.onShow()
                }
            }
        } else {
            lastSelectedPosition = -1
        }
    }

    fun scrollCurrentToTop() {
        when (currentPosition) {
            0 -> notificationsView.scrollToTop()
            1 -> sharedWithYouView.scrollToTop()
        }
    }

    override fun getCount(): Int {
        return 2
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the page view itself as its key, so an identity check is enough.
        return view === `object`
    }

    /**
     * Only detaches the view; the page object and its state survive for the next instantiateItem.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        when (position) {
            0 -> container.removeView(notificationsView.getRootView())
            1 -> container.removeView(sharedWithYouView.getRootView())
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View = when (position) {
            0 -> notificationsView.getRootView()
            1 -> sharedWithYouView.getRootView()
            else -> throw IllegalArgumentException("Can't create page for position $position")
        }
        container.addView(view)
        return view
    }

    /**
     * Deactivating also records the newest notification's date as read in the recent page.
     */
    fun setActive(isActive: Boolean) {
        active = isActive
        dispatchPageEnter(currentPosition)
        if (!isActive) {
            notificationsView.markLatestSeen()
        }
    }

    fun setNotifications(notificationItems: List<NotificationItem>, loaded: Boolean) {
        notificationsView.setNotificationItems(notificationItems, loaded)
    }

    fun setRefreshing(isRefreshing: Boolean) {
        notificationsView.setRefreshing(isRefreshing)
        sharedWithYouView.setRefreshing(isRefreshing)
    }

    fun setSharedWithYouItems(notificationItems: List<NotificationItem>) {
        sharedWithYouView.setSharedWithYouItems(notificationItems)
    }
}
