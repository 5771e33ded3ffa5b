/*
 * Checks the path from launch into the home screen and its bottom navigation. launchHome builds
 * the launcher, takes the last activity it started and builds that as the home screen. The tests
 * then check that the services and the home feed load, and that each of the five tabs switches the
 * view flipper. They also check that Back returns to the first tab, and that the notification dot
 * clears when its tab opens and is counted anew on resume. With Tv.setUp, the fourth slot becomes
 * TV and a one-time hint points at it.
 */
package flipboard.gui.board

import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.awaitMain
import flipboard.service.FlipboardManager
import flipboard.service.ServiceRegistry
import flipboard.service.User
import flipboard.util.ThanksManager
import flipboard.tv.Tv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** J1 and J2: the launcher opens the home screen with its feed; each bottom tab shows its page and Back returns home. */
@RunWith(RobolectricTestRunner::class)
class HomeCarouselTest {
    private fun launchHome(): ActivityController<HomeCarouselActivity> {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Home is started first; on the first start with TV on the TV pitch goes over it.
        val next = generateSequence { shadowOf(launch).nextStartedActivity }.last()
        assertTrue(launch.isFinishing)
        assertEquals(HomeCarouselActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(HomeCarouselActivity::class.java, next).setup()
    }

    /**
     * The bottom bar whose five children are the tabs, indexed 0 to 4, with the flipper's pages in
     * the same order.
     */
    private fun tabs(home: HomeCarouselActivity) = home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)

    @Test
    fun launchOpensHomeWithTheHomeSectionsItems() {
        val home = launchHome().get()
        // Waits both for the service list to hold the entry and for a home-feed headline to appear
        // in the view tree.
        awaitMain { ServiceRegistry.servicesById.containsKey("twitter") && Tv.find(home.window.decorView, "City opens its first solar-powered library") != null }
        assertEquals(5, tabs(home).childCount)
    }

    @Test
    fun eachTabShowsItsPageAndBackReturnsHome() {
        ProfilePresenterTest.signIn("1002", "Wri Ter", "writer") // whose notifications no other test reads
        val controller = launchHome()
        val home = controller.get()
        val flipper = home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)
        val dot = tabs(home).getChildAt(3).findViewById<View>(R.id.bottom_nav_view_dot)
        awaitMain { dot.visibility == View.VISIBLE } // the server has unread notifications
        // Walks the tabs from last to first so every click changes the displayed child, ending on
        // the home tab at 0.
        for (i in 4 downTo 0) {
            tabs(home).getChildAt(i).performClick()
            assertEquals(i, flipper.displayedChild)
        }
        // The section is added after the pages exist, so the tab-1 page must pick it up when it is
        // opened.
        val followed = FlipboardManager.instance.user.findOrCreateSection("sid/science", "topic", "Science", "flipboard", null, false)
        FlipboardManager.instance.user.addSection(followed)
        tabs(home).getChildAt(1).performClick()
        // Lays out the flipper so the page's rows exist before their texts are read.
        Tv.layOut(flipper)
        assertEquals(listOf("Science"), Tv.texts(flipper.currentView))
        home.onBackPressed()
        assertEquals(0, flipper.displayedChild)
        assertFalse(home.isFinishing)
        assertEquals("Notifications", tabs(home).getChildAt(3).findViewById<View>(R.id.bottom_nav_view_icon).contentDescription)
        awaitMain { dot.visibility == View.GONE } // the tab was opened: its notifications are read
        // Subscribes before the pause and resume so the count emitted on resume is captured.
        val counts = User.unreadNotificationCounts.events().test()
        controller.pause().resume()
        awaitMain { counts.values().isNotEmpty() } // counted anew from the server: none unread
        assertEquals(View.GONE, dot.visibility)
    }

    @Test
    fun slotThreeIsTvWhenThanksIsShown() {
        Tv.setUp()
        try {
            val home = launchHome().get()
            assertEquals("TV", tabs(home).getChildAt(3).findViewById<View>(R.id.bottom_nav_view_icon).contentDescription)
            val dot = tabs(home).getChildAt(3).findViewById<View>(R.id.bottom_nav_view_dot)
            assertEquals(View.VISIBLE, dot.visibility)
            // The hint over the home page points at the TV tab once; a tap on it opens that tab.
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.performClick()
            assertEquals(3, home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).displayedChild)
            // The hint flag is now off, so the hint is not offered a second time.
            assertFalse(ThanksManager.shouldShowPopoverHint())
            // Opening the TV tab clears its red dot at once; the unread notifications' dot is on Profile.
            assertEquals(View.GONE, dot.visibility)
            // Waits for the dot on tab 4, the Profile slot once TV takes slot 3.
            awaitMain { tabs(home).getChildAt(4).findViewById<View>(R.id.bottom_nav_view_dot).visibility == View.VISIBLE }
        } finally {
            Tv.tearDown()
        }
    }
}
