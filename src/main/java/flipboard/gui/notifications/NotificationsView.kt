/*
 * The recent-notifications page inflates a swipe-to-refresh list, feeds pushed items into a
 * NotificationsAdapter and routes taps to a section, a URL or an item detail. Which target a tap
 * opens depends on the notification type and on its referred items. All notifications are marked
 * read through NotificationReadTracker only once the page has been shown (onShow) and loaded data
 * has arrived (setNotificationItems with loaded true), in either order. A pull gesture only
 * invokes the onRefresh callback. The spinner keeps turning until the owner calls
 * setRefreshing(false).
 */
package flipboard.gui.notifications

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.ItemClickHandler
import flipboard.gui.section.SectionNavigator
import flipboard.model.toValidItem
import flipboard.notifications.NotificationReadTracker
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ErrorLogger
import flipboard.util.FlipboardNavigator
import flipboard.app.R

class NotificationsView(private val activity: FlipboardActivity, container: ViewGroup?, onRefresh: () -> Unit) : AdapterView.OnItemClickListener {

    private val rootView = activity.layoutInflater.inflate(R.layout.notifications_recent, container, false)
    private val listView = rootView.findViewById<ListView>(R.id.notifications_list)
    private val adapter = NotificationsAdapter(activity)
    private val refreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
    /**
     * Read once at construction and may be null. It is used by markLatestSeen and as context for
     * item-detail navigation.
     */
    private val section: Section? = FlipboardManager.instance.user.notificationsSection

    /**
     * Adapts the Kotlin callback to the SwipeRefreshLayout listener interface.
     */
    private class NotificationsRefreshListener(val callback: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {

        override fun onRefresh() {
            callback()
        }
    }

    private var dataLoaded = false
    /**
     * Set only by onShow and never cleared in this class, so after the first show every loaded
     * update marks everything read.
     */
    private var visible = false

    // Notifications are only marked as read once the page is shown and its data has arrived.
    private fun markReadIfVisible() {
        if (visible && dataLoaded) {
            NotificationReadTracker.markAllRead(activity)
        }
    }

    init {
        val emptyView = rootView.findViewById<View>(R.id.text_empty)
        // Opens the current user's own profile.
        rootView.findViewById<View>(R.id.follow_button).setOnClickListener { FlipboardNavigator.openProfile(activity, FlipboardManager.instance.user.uid, "notification") }

        refreshLayout.setEnabled(true)
        refreshLayout.setOnRefreshListener(NotificationsRefreshListener(onRefresh))
        refreshLayout.setColorSchemeResources(R.color.swipe_refresh_color)
        listView.setAdapter(adapter)
        listView.setOnItemClickListener(this)
        // The ListView shows this view instead of the list whenever the adapter is empty.
        listView.setEmptyView(emptyView)
    }

    fun getRootView(): View {
        return rootView
    }

    fun onShow() {
        visible = true
        markReadIfVisible()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_recent")
                .submit()
    }

    /**
     * Passes the date of the section's first item to the adapter as the newest read timestamp. It
     * does nothing when the section, its items or the first item is null.
     */
    fun markLatestSeen() {
        section?.items?.firstOrNull()?.apply {
            adapter.updateNewestReadTimestamp(dateCreated)
        }
    }

    fun scrollToTop() {
        listView.smoothScrollToPosition(0)
    }

    /**
     * With loaded false the items are shown, but marking them read stays pending until a later
     * call passes true.
     */
    fun setNotificationItems(notificationItems: List<NotificationItem>, loaded: Boolean) {
        adapter.setItems(notificationItems)
        dataLoaded = loaded
        markReadIfVisible()
    }

    fun setRefreshing(isRefreshing: Boolean) {
        refreshLayout.setRefreshing(isRefreshing)
    }

    /**
     * Only rows of type 0 react to taps. A tap first raises the adapter's newest-read timestamp to
     * that notification's date.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = adapter.getItem(position)
        if (item.type == 0) {
            adapter.updateNewestReadTimestamp(item.feedItem.dateCreated)
            val feedItem = item.feedItem
            // Follow notifications and those without referred items open the first section link.
            // Without any links, they fall back to the action URL.
            if (feedItem.notificationType == NotificationsAdapter.NotificationType.TYPE_FOLLOW.typeName || !feedItem.hasReferredByItems()) {
                if (!feedItem.sectionLinks.isNullOrEmpty()) {
                    val targetLink = feedItem.sectionLinks?.firstOrNull()
                    if (targetLink != null) {
                        SectionNavigator.fromSectionLink(targetLink).open(activity, "notification_list")
                    }
                } else if (feedItem.actionURL != null) {
                    try {
                        val uri = Uri.parse(feedItem.actionURL)
                        FlipboardUrlHandler.handleUrl(activity, uri, "notification_list", null)
                    } catch (e: Exception) {
                        ErrorLogger.logException(e, feedItem.actionURL)
                    }

                }
            } else {
                // Skips navigation when the activity is no longer active.
                if (!activity.isActive()) {
                    return
                }
                // it's ok if either of these is null.
                var notificationTargetLink = feedItem.magazineSectionLink
                if (notificationTargetLink == null) {
                    notificationTargetLink = feedItem.communitySectionLink
                }

                // For an add with a target and referred items, this opens the target section. For
                // ungrouped adds, it also opens the first referred item 500 ms later, with the
                // user's section for that link as context.
                if (feedItem.notificationType == NotificationsAdapter.NotificationType.TYPE_ADD.typeName
                        && notificationTargetLink != null
                        && item.feedItem.hasReferredByItems()) {
                    SectionNavigator.fromSectionLink(notificationTargetLink).open(activity, "notification_list")
                    if (!feedItem.grouped) {
                        val magazine = FlipboardManager.instance.user.getSectionForLink(notificationTargetLink)
                        val firstItem = item.feedItem.referredByItems?.get(0)?.toValidItem()
                        if (firstItem != null) {
                            FlipboardManager.instance.postDelayed(500L) {
                                ItemClickHandler.handleClick(firstItem, magazine, 0, activity, false, view, "notification_list")
                            }
                        }
                    }
                } else if (feedItem.notificationType == NotificationsAdapter.NotificationType.TYPE_ADD.typeName || feedItem.notificationType == NotificationsAdapter.NotificationType.TYPE_ACCEPTED_YOUR_INVITE.typeName) {
                    if (notificationTargetLink == null) {
                        FlipboardNavigator.openItemDetail(activity, section, feedItem.referredByItems?.get(0), "notification_list", false, true, feedItem.authorDisplayName)
                    } else {
                        SectionNavigator.fromSectionLink(notificationTargetLink).open(activity, "notification_list")
                    }
                } else {
                    // Any other notification type opens the first referred item in detail.
                    FlipboardNavigator.openItemDetail(activity, section, feedItem.referredByItems?.get(0), "notification_list", false, true, feedItem.authorDisplayName)
                }
            }
        }
    }
}
