/*
 * Exercises the notifications tab view against the test server's notifications section, inside a
 * bare host activity. Each test shows the tab with onPageShown and then calls settle, so every
 * page fetch has landed before rows are read. That includes fetches started by binding the list's
 * loading row. The helpers read the view pager's children by index and rebuild rows straight from
 * the adapter, so checks see the adapter's current state without a layout pass. The tests cover
 * paging and filtering, read marks and unread dots, the empty and offline states, and the badges
 * and buttons of each row kind.
 */
package flipboard.gui.notifications

import flipboard.awaitMain
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import java.nio.file.Files
import java.time.Duration
import replacement.AppServer
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.AttributionBadgeView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPreferences
import flipboard.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J38: the notifications tab from the server's notifications section. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTabsViewTest {
    class Host : FlipboardActivity()

    private val activity = Robolectric.buildActivity(Host::class.java).setup().get()
    private val section = FlipboardManager.instance.user.notificationsSection
    /**
     * The model stub always reports tab 0 and ignores selection, so the pager moves only when a
     * test moves it.
     */
    private val tabs = NotificationsTabsView(activity, object : NotificationsTabsView.TabsModel {
        override fun getCurrentTab() = 0
        override fun selectTab(position: Int) {}
    }, true)

    init {
        SettingsPreferences.settingsPrefs.edit().remove("newestReadNotificationTimestamp").commit() // the prefs outlive a test
        activity.setContentView(tabs.view)
    }

    /** Until fetches end and the list has shown what they brought (showing the loading row fetches the next page). */
    private fun settle() {
        // One wait isn't enough. Idling the main looper runs queued adapter work, which can bind
        // the loading row and start another fetch. The loop repeats until an idle leaves no fetch
        // running.
        do {
            awaitMain { !section.isFetching }
            shadowOf(Looper.getMainLooper()).idle()
        } while (section.isFetching)
    }

    private fun page(position: Int) = (tabs.view.findViewById<ViewPager>(R.id.notifications_pager).getChildAt(position))
    private fun list(position: Int) = page(position).findViewById<ListView>(R.id.notifications_list)
    private fun adapter(position: Int) = list(position).adapter as NotificationsAdapter
    /**
     * Passing null as the recycled view makes the adapter inflate and bind a fresh row on each
     * call, so a row read after a click shows the updated state.
     */
    private fun row(position: Int, index: Int) = adapter(position).getView(index, null, list(position))!!
    private fun types(position: Int) = (0 until adapter(position).count).map { adapter(position).getItem(it).type }

    @Test
    fun tabShowsNotificationsPagesAndMarksThemRead() {
        // Waits for the blocked users to reach the user state first, so the filtering of the first
        // tab can apply to the fetched items.
        awaitMain { FlipboardManager.instance.user.stateCopy.state.blockedUsers.isNotEmpty() }
        tabs.onPageShown(null, "bottom_nav")
        settle()

        val tabTitles = tabs.view.findViewById<ViewGroup>(R.id.notifications_tab_layout).getChildAt(0) as ViewGroup
        assertEquals("Recent", (tabTitles.getChildAt(0) as TextView).text.toString())
        assertEquals("Shared with you", (tabTitles.getChildAt(1) as TextView).text.toString())
        assertEquals(13, section.items.size) // the loading row at the end of the first page fetched the second
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0), types(0)) // without the blocked user's
        assertEquals(listOf(0, 0, 3), types(1))

        val first = row(0, 0)
        assertTrue(first.findViewById<TextView>(R.id.row_notification_text).text.startsWith("Ana Ruiz commented on your flip "))
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.row_notification_indicator_view).visibility)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.row_notification_reply_button).visibility)
        // Showing the tab marks the fetched notifications read on the server, so fetching the
        // section again directly through the API must return every item read.
        awaitMain { FlipboardManager.instance.flapClient.api.fetchSection(section.remoteId, null, null, "0").blockingFirst().items!!.all { it.isRead } }

        // Subscribing before the click ensures the refresh's Finished event is recorded rather
        // than missed.
        val finished = section.itemEventBus.events().filter { it is Section.SectionItemEvent.Finished }.test()
        tabs.view.findViewById<View>(R.id.notifications_refresh_button).performClick()
        settle()
        assertTrue(finished.values().isNotEmpty())

        // Reads the target of the next started activity from whichever extra it carries: the
        // section id, then the URL, then the item, falling back to its data URI.
        fun opened() = shadowOf(activity).nextStartedActivity.let { it.getStringExtra("extra_section_id") ?: it.getStringExtra("extra_url") ?: it.getStringExtra("extra_current_item") ?: it.dataString }
        list(0).performItemClick(row(0, 7), 7, 7L) // a URL
        assertEquals("https://news.example/whats-new", opened())
        list(0).performItemClick(row(0, 1), 1, 1L) // a new follower: their profile
        assertEquals("profile/ben", opened())
        list(0).performItemClick(row(0, 2), 2, 2L) // an add: the magazine, then the item in it
        assertEquals("magazine/green-cities", opened())
        // The add row starts its second activity after a delay; advancing the main looper's clock
        // by 500 ms lets that delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("post-3", opened())
        // The last row of the second tab is the one of kind 3, and it opens the shared-with-you
        // section.
        list(1).performItemClick(row(1, 2), 2, 2L)
        assertEquals("auth/flipboard/curator/magazine/sharedwithyou", opened())
    }

    @Test
    fun readMarksClearTheTrayAndMoveTheUnreadDotsForwardOnly() {
        val tray = activity.getSystemService(NotificationManager::class.java)
        // Posts a notification first, so the test can see that showing the tab clears the system
        // tray.
        tray.notify(1, NotificationCompat.Builder(activity, "general").setSmallIcon(R.drawable.ic_notification).build())
        tabs.onPageShown(null, "bottom_nav")
        settle()
        assertTrue(shadowOf(tray).allNotifications.isEmpty())

        fun unread(index: Int) = row(0, index).findViewById<View>(R.id.row_notification_indicator_view).visibility == View.VISIBLE
        list(0).performItemClick(row(0, 3), 3, 3L) // a tap marks read what is as old as the row
        assertEquals(listOf(true, true, true, false, false), (0..4).map { unread(it) })
        list(0).performItemClick(row(0, 5), 5, 5L) // an older row doesn't make newer ones unread
        assertEquals(listOf(true, true, true, false, false), (0..4).map { unread(it) })
        tabs.onPageHidden() // leaving the tab marks the newest as seen
        assertFalse((0..9).any { unread(it) })
    }

    @Test
    fun emptyListShowsEmptyStateAndOfflineShowsNetworkError() {
        // The server serves the directory that holds "sections", so its notifications section is
        // the file written here, with no items.
        val data = Files.createDirectories(Files.createTempDirectory("data").resolve("sections"))
        Files.writeString(data.resolve("auth__flipboard__notifications.json"), "{\"items\": []}")
        val prefs = SettingsPreferences.settingsPrefs
        try {
            // The base URL is set back in finally even if an assertion fails, so later tests reach
            // the shared test server again.
            AppServer(data.parent).use { empty ->
                prefs.edit().putString("pref_key_flap_base_url_override", empty.baseUrl()).commit()
                tabs.onPageShown(null, "bottom_nav")
                settle()
                assertEquals(0, adapter(0).count)
                assertEquals(View.VISIBLE, page(0).findViewById<View>(R.id.text_empty).visibility)
                page(0).findViewById<View>(R.id.follow_button).performClick()
                assertEquals("profile/0", shadowOf(activity).nextStartedActivity.getStringExtra("extra_section_id"))

                // With no active network the next fetch fails, and each tab then holds a single
                // row of kind 4.
                shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
                tabs.tryFetchNotifications()
                settle()
                assertEquals(listOf(4), types(0))
                assertEquals(listOf(4), types(1))
            }
        } finally {
            prefs.edit().putString("pref_key_flap_base_url_override", TestApp.server.baseUrl()).commit()
        }
    }

    @Test
    fun rowKindsShowTheirBadgesAndButtons() {
        tabs.onPageShown(null, "bottom_nav")
        // Rows up to index 7 are read below, so this waits until the first tab has more than seven
        // rows before settling.
        awaitMain { types(0).size > 7 }
        settle()
        fun badge(index: Int) = row(0, index).findViewById<AttributionBadgeView>(R.id.row_notification_attribution_badge)
        fun shown(index: Int, id: Int) = row(0, index).findViewById<View>(id).visibility == View.VISIBLE

        // Each badge is checked by the drawable resource it was created from, which must equal the
        // icon of the matching attribution.
        assertEquals(AttributionBadgeView.Attribution.COMMENT.icon, shadowOf(badge(0).drawable).createdFromResId)
        assertTrue(shown(1, R.id.row_notification_follow_button))
        assertFalse(shown(1, R.id.row_notification_attribution_badge))
        assertEquals(AttributionBadgeView.Attribution.ADD.icon, shadowOf(badge(2).drawable).createdFromResId)
        assertEquals(AttributionBadgeView.Attribution.LIKE.icon, shadowOf(badge(3).drawable).createdFromResId)
        assertTrue(shown(3, R.id.row_notification_item_image))
        // The URL row at index 7 shows neither a badge nor an item image.
        assertFalse(shown(7, R.id.row_notification_attribution_badge))
        assertFalse(shown(7, R.id.row_notification_item_image))
    }
}
