/*
 * The shared-with-you page is built like the recent page: a swipe-to-refresh list backed by its
 * own NotificationsAdapter, with pull gestures forwarded to the onRefresh callback. It does no
 * read tracking, and onShow only logs a usage event. Taps on type 3 rows open a shared-with-you
 * magazine section, creating and registering a local Section for it when the user has none. Taps
 * on type 0 rows open a section link or the first referred item's detail. Other row types ignore
 * taps.
 */
package flipboard.gui.notifications

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardNavigator
import flipboard.app.R

class SharedWithYouView(private val activity: FlipboardActivity, container: ViewGroup?, onRefresh: () -> Unit) : AdapterView.OnItemClickListener {

    private val rootView = activity.layoutInflater.inflate(R.layout.notifications_shared_with_you, container, false)
    private val listView = rootView.findViewById<ListView>(R.id.notifications_list)
    private val adapter = NotificationsAdapter(activity)
    private val refreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
    /**
     * Used only as context when opening item detail.
     */
    private val section: Section? = FlipboardManager.instance.user.notificationsSection

    private class SharedWithYouRefreshListener(val callback: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {

        override fun onRefresh() {
            callback()
        }
    }

    init {
        val emptyView = rootView.findViewById<View>(R.id.text_empty)
        // Opens the current user's own profile.
        rootView.findViewById<View>(R.id.follow_button).setOnClickListener { FlipboardNavigator.openProfile(activity, FlipboardManager.instance.user.uid, "notification") }

        refreshLayout.setEnabled(true)
        refreshLayout.setOnRefreshListener(SharedWithYouRefreshListener(onRefresh))
        refreshLayout.setColorSchemeResources(R.color.swipe_refresh_color)
        listView.setAdapter(adapter)
        listView.setOnItemClickListener(this)
        listView.setEmptyView(emptyView)
    }

    fun getRootView(): View {
        return rootView
    }

    /**
     * Unlike the recent page, showing this page marks nothing as read.
     */
    fun onShow() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_shared_with_you")
                .submit()
    }

    fun scrollToTop() {
        listView.smoothScrollToPosition(0)
    }

    fun setSharedWithYouItems(sharedWithYouItems: List<NotificationItem>) {
        adapter.setItems(sharedWithYouItems)
    }

    fun setRefreshing(isRefreshing: Boolean) {
        refreshLayout.setRefreshing(isRefreshing)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = adapter.getItem(position)
        val user = FlipboardManager.instance.user

        // Type 3 rows lead to the shared-with-you magazine rather than to a single notification.
        if (item.type == 3) {
            var magazine = user.findSectionById("auth/flipboard/curator/magazine/sharedwithyou")
            if (magazine == null) {
                // we don't actually have this section object, make the virtual object
                magazine = Section("auth/flipboard/curator/magazine/sharedwithyou", null, "", "flipboard", null, false)
                // Registering the new section with the user lets later taps find the same object,
                // so it is created only on the first tap.
                user.addSection(magazine)
            }
            // Set on every tap, whether the section was found or just created.
            magazine.autoUpdate = false
            SectionNavigator.forSection(magazine).open(activity, "notification_list")
        } else if (item.type == 0) {
            val feedItem = item.feedItem
            // Raises the adapter's newest-read timestamp to the tapped notification's date.
            adapter.updateNewestReadTimestamp(feedItem.dateCreated)

            val notificationType = feedItem.notificationType
            val referrerItems = feedItem.referredByItems
            // Follow notifications, or those with null or empty referrers, open the first section
            // link and do nothing when there is none.
            if (notificationType == NotificationsAdapter.NotificationType.TYPE_FOLLOW.typeName || referrerItems == null || referrerItems.isEmpty()) {
                feedItem.sectionLinks?.firstOrNull()?.let { link ->
                    SectionNavigator.fromSectionLink(link).open(activity, "notification_list")
                }
            } else {
                // Skips navigation when the activity is no longer active.
                if (!activity.isActive()) {
                    return
                }
                // Here referrerItems is non-null and non-empty, so index 0 exists.
                FlipboardNavigator.openItemDetail(activity, section, referrerItems[0], "notification_list", false, true, feedItem.authorDisplayName)
            }
        }
    }
}
