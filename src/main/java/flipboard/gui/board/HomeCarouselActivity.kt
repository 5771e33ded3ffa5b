/*
 * Hosts the bottom navigation and owns the CarouselModel that records its selected page and its
 * notifications tab. The page index comes from the launching intent, or from saved state after
 * recreation, and goes into the model, which the bottom nav reads when it is built. createIntent
 * marks the activity single-top, so a later intent reaches onNewIntent and switches the page
 * instead of stacking a new screen.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.gui.HomeCarouselBottomNav
import flipboard.gui.HomeCarouselPresenter
import flipboard.gui.notifications.NotificationsTabsView

/** The home screen: the five pages of the bottom navigation, opened on the page the intent names. */
class HomeCarouselActivity : FlipboardActivity() {
    private lateinit var model: CarouselModel
    private lateinit var bottomNav: HomeCarouselBottomNav

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the intent, so a recreated activity returns to the page last
        // shown; with neither, page 0 opens.
        model = CarouselModel(savedInstanceState?.getInt(EXTRA_INDEX) ?: intent.getIntExtra(EXTRA_INDEX, 0))
        bottomNav = HomeCarouselBottomNav(this, model, HomeCarouselPresenter(this), savedInstanceState)
        setContentView(bottomNav.contentView)
        bottomNav.showTvHint()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps later getIntent calls from seeing the extras of the
        // first launch.
        setIntent(intent)
        bottomNav.selectPage(intent.getIntExtra(EXTRA_INDEX, 0), null, intent.getStringExtra(EXTRA_NAV_FROM))
    }

    override fun onBackPressed() {
        if (!bottomNav.handleBackPress()) super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same key as the intent extra, which lets onCreate read either one with
        // a single name; the notifications tab is not saved and starts again at 0.
        outState.putInt(EXTRA_INDEX, model.getSelectedIndex())
    }

    /** Which page of the bottom nav is selected, and which tab of the notifications page. */
    class CarouselModel(private var selectedIndex: Int) : NotificationsTabsView.TabsModel {
        private var currentTab = 0

        fun getSelectedIndex() = selectedIndex

        fun setSelectedIndex(index: Int) {
            selectedIndex = index
        }

        override fun getCurrentTab() = currentTab

        override fun selectTab(position: Int) {
            currentTab = position
        }
    }

    /** The bottom nav's page indices that other screens open. */
    object index {
        fun FlipboardTv() = 3
    }

    companion object {
        private const val EXTRA_INDEX = "extra_index"
        private const val EXTRA_NAV_FROM = "extra_nav_from"

        @JvmStatic
        fun createIntent(context: Context, navFrom: String, index: Int): Intent =
            Intent(context, HomeCarouselActivity::class.java)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_INDEX, index)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
}
