/*
 * Hosts a TvHomeView in FlipboardTvTocActivity the way slot 3 of the home screen shows it. open()
 * builds the page, shows it from the bottom nav, waits until rows are loaded and refreshing has
 * stopped, then lays it out so every row has a view holder. The tests check the rows built from
 * the content guide and a pull to reload. They check what tapping a header, a video, a premium
 * item and a local TV entry starts. They also follow the subscribe flow from the takeover button
 * through ServiceLoginActivity's result back to the page. Tv.setUp and Tv.tearDown run around each
 * test.
 */
package flipboard.tv

import flipboard.awaitMain
import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.app.R
import flipboard.tv.RowType.GROUP_HEADER
import flipboard.tv.RowType.ITEM_CAROUSEL_LARGE
import flipboard.tv.RowType.ITEM_CAROUSEL_SMALL
import flipboard.tv.RowType.MODULE_SUBSCRIPTION_CTA
import flipboard.tv.RowType.PUBLISHER_GRID_ROW
import flipboard.tv.RowType.SECTION_GRID_ROW
import flipboard.util.ThanksManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J21, J22: the TV tab as slot 3 of the home screen shows it, hosted in a screen of the app. */
@RunWith(RobolectricTestRunner::class)
class TvHomeViewTest {
    private lateinit var activity: FlipboardTvTocActivity
    private lateinit var page: TvHomeView
    /**
     * These are getters rather than fields because page is only assigned in open(), and the views
     * are looked up on each use.
     */
    private val list get() = page.view.findViewById<RecyclerView>(R.id.flipboard_tv_home_recycler_view)
    private val refresh get() = page.view.findViewById<SwipeRefreshLayout>(R.id.flipboard_tv_home_swipe_refresh)

    @Before
    fun setUp() {
        // Tv.setUp runs before the activity is built, so the activity starts with the TV config
        // and the signed-in uid.
        Tv.setUp()
        activity = Robolectric.buildActivity(FlipboardTvTocActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = Tv.tearDown()

    private fun open() {
        page = TvHomeView(activity)
        activity.setContentView(page.view)
        page.onPageShown(null, "bottom_nav")
        // Both conditions are awaited, so the checks see the finished load rather than a partial
        // one.
        awaitMain { list.adapter!!.itemCount > 0 && !refresh.isRefreshing }
        Tv.layOut(page.view)
    }

    /**
     * Each view type is read as a RowType ordinal. A view type outside RowType's range would throw
     * here.
     */
    private fun rowTypes() = (0 until list.adapter!!.itemCount).map { RowType.values()[list.adapter!!.getItemViewType(it)] }

    @Test
    fun tvTabListsTheGuideGroupsAsRowsAndPullReloads() {
        ThanksManager.setTakeoverShown(false)
        open()
        // Ten rows, in order: the news group with its large carousel and the offer to subscribe,
        // the originals with a small carousel, the categories as two section grid rows, and the
        // publishers as one grid row.
        assertEquals(listOf(GROUP_HEADER, ITEM_CAROUSEL_LARGE, MODULE_SUBSCRIPTION_CTA, GROUP_HEADER, ITEM_CAROUSEL_SMALL,
            GROUP_HEADER, SECTION_GRID_ROW, SECTION_GRID_ROW, GROUP_HEADER, PUBLISHER_GRID_ROW), rowTypes())
        val shown = Tv.texts(page.view)
        assertTrue(shown.containsAll(listOf("TV News", "Morning headlines", "Storm over the coast", "Originals", "The making of a series",
            "Categories", "Local News", "Sports", "Publishers", "Daily Planet", "Nature Weekly")))
        // YouTube links, items that are no videos and a video already shown above stay out.
        assertFalse(shown.contains("A clip elsewhere") || shown.contains("Not a video"))
        // The video that appears in two groups is drawn only once.
        assertEquals(1, shown.count { it == "Morning headlines" })
        // The red dot is due after Tv.setUp clears the flags, so opening the tab is what turns it
        // off.
        assertFalse(ThanksManager.shouldShowRedDot())

        // Reflection reads SwipeRefreshLayout's private mListener and calls onRefresh, standing in
        // for a pull gesture.
        val onRefresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (onRefresh.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(refresh.isRefreshing)
        awaitMain { !refresh.isRefreshing }
        // The reload builds the same ten rows.
        assertEquals(10, list.adapter!!.itemCount)
    }

    @Test
    fun viewAllVideosPaywallAndLocalTvOpenWhatTheyShow() {
        ThanksManager.setTakeoverShown(false)
        open()
        // Position 0 is the news group's header, whose view-all link opens SectionActivity for
        // sid/tv/news.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.flipboard_tv_home_group_header_view_all).performClick()
        // nextStartedActivity removes the intent it returns, so each later check sees only the
        // next launch.
        val section = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, section.component!!.className)
        assertEquals("sid/tv/news", section.getStringExtra("extra_section_id"))

        Tv.find(page.view, "Storm over the coast")!!.performClick()
        assertEquals("https://media.service.example/news-2.mp4", shadowOf(activity).nextStartedActivity.getStringExtra("video_url"))

        // This is an Originals item. A user without a subscription gets the roadblock dialog
        // instead of a started activity.
        Tv.find(page.view, "The making of a series")!!.performClick()
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNotNull(Tv.find(ShadowDialog.getLatestDialog().window!!.decorView, activity.getString(R.string.flipboard_tv_roadblock_message)))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Local News, a section grid entry, opens FlipboardLocalTvActivity.
        Tv.find(page.view, "Local News")!!.performClick()
        assertEquals(FlipboardLocalTvActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun takeoverGoesAwayOnceSubscribedAndTheTabWelcomesTheSubscriber() {
        // With billingPlan set to all, ServiceLoginActivity reports an "all" subscription.
        ServiceLoginActivity.billingPlan = "all"
        open()
        // The takeover no longer counts as due after open, yet its button stays on the page until
        // the subscribe result arrives.
        assertFalse(ThanksManager.shouldShowTakeover())
        page.view.findViewById<View>(R.id.flipboard_tv_takeover_button).performClick()
        val login = shadowOf(activity).nextStartedActivityForResult
        // The login activity is built from the intent the host started and finishes with
        // RESULT_OK, which the next line hands back to the host.
        val service = Robolectric.buildActivity(ServiceLoginActivity::class.java, login.intent).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(service).resultCode)
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null)

        assertNull(page.view.findViewById<View>(R.id.flipboard_tv_takeover_button))
        assertTrue(ThanksManager.isSubscriptionAll())
        // The welcome fragment appears and a fresh load of the guide runs, so the test waits for
        // both before reading rows.
        awaitMain { activity.supportFragmentManager.findFragmentByTag("flipboard_tv_welcome") != null && !refresh.isRefreshing }
        // Subscribers get their own groups, without the offer to subscribe.
        assertEquals(listOf(GROUP_HEADER, ITEM_CAROUSEL_LARGE, GROUP_HEADER, ITEM_CAROUSEL_SMALL), rowTypes().take(4))
        // The offer to subscribe is gone from every row, not just the first four.
        assertFalse(rowTypes().contains(MODULE_SUBSCRIPTION_CTA))
    }
}
