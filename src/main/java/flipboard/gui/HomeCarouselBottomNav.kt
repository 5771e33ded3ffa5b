/*
 * Builds a five-tab bottom navigation in which each tab icon is paired with a page view in a
 * ViewFlipper, keyed by slot index 0 to 4. Each PageEntry bundles a FeedPage presenter with its
 * tab's view holder. Tab taps, back presses and selectPage all go through showPage, which hides
 * the old presenter, stores the index in the shared model, shows the new presenter and flips to
 * its child. Re-tapping the active tab goes to resumePage instead. Slot 3 holds TV or
 * notifications, decided once at construction, and badge callbacks toggle the tab dots.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import flipboard.app.R
import core.util.ColorUtil
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity.CarouselModel
import flipboard.gui.board.ProfilePresenter
import flipboard.gui.notifications.NotificationsTabsView
import flipboard.gui.personal.TocPresenter
import flipboard.gui.search.SearchPresenter
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.tv.TvHomeView
import flipboard.util.ThanksManager

class HomeCarouselBottomNav(
    private val activity: FlipboardActivity,
    private val model: CarouselModel,
    homeCarouselPresenter: HomeCarouselPresenter,
    savedInstanceState: Bundle?,
) {
    /**
     * Inflated with a null parent, so the root's layout params are not applied until a parent adds
     * it; the lint suppression covers that.
     */
    @SuppressLint("InflateParams")
    val contentView: View = LayoutInflater.from(activity)
        .inflate(R.layout.bottom_nav_ui, null)

    private val viewFlipper = contentView.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)
    private val bottomNav = contentView.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)

    // Presenters
    private val tocPresenter: TocPresenter = TocPresenter(activity, model, true)
    private val searchPresenter: SearchPresenter = SearchPresenter(activity, viewFlipper, savedInstanceState)
    /**
     * Lazy, so it is only built when notificationsPage is read (TV disabled) or
     * refreshNotifications runs with TV disabled.
     */
    private val notificationsPresenter: NotificationsTabsView by lazy {
        NotificationsTabsView(activity, model, true)
    }
    /**
     * Lazy; only tvHomePage reads it, and tvHomePage is only read when tvEnabled is true.
     */
    private val tvPresenter: TvHomeView by lazy { TvHomeView(activity) }
    private val profilePresenter: ProfilePresenter = ProfilePresenter(activity)

    /**
     * A plain class without equals, so the == checks against currentPage compare instances.
     */
    private class PageEntry(
        val pageKey: String,  // the page's unique key
        val presenter: FeedPage,
        val viewHolder: BottomNavViewHolder
    )

    private val homePage = PageEntry(
        "home",
        homeCarouselPresenter,
        BottomNavViewHolder(activity, bottomNav, R.drawable.bottom_nav_home, R.string.bottom_nav_home_description)
    )
    private val tocPage = PageEntry(
        "toc",
        tocPresenter,
        BottomNavViewHolder(activity, bottomNav, R.drawable.bottom_nav_toc, R.string.bottom_nav_toc_description)
    )
    private val searchPage = PageEntry(
        "search",
        searchPresenter,
        BottomNavViewHolder(activity, bottomNav, R.drawable.bottom_nav_search, R.string.bottom_nav_search_description)
    )
    /**
     * Lazy so its tab view is only inflated when slot 3 actually picks this page.
     */
    private val notificationsPage by lazy {
        PageEntry(
            "notifications",
            notificationsPresenter,
            BottomNavViewHolder(
                activity,
                bottomNav,
                R.drawable.bottom_nav_notifications,
                R.string.bottom_nav_notifications_description
            )
        )
    }
    private val tvHomePage by lazy {
        PageEntry(
            "flipboard_tv_home",
            tvPresenter,
            BottomNavViewHolder(activity, bottomNav, R.drawable.bottom_nav_tv, R.string.bottom_nav_tv_description)
        )
    }
    private val profilePage = PageEntry(
        "profile",
        profilePresenter,
        BottomNavViewHolder(activity, bottomNav, R.drawable.bottom_nav_profile, R.string.bottom_nav_profile_description)
    )

    /**
     * Read once, so later changes in ThanksManager do not rebuild the map or the TV checks below.
     */
    private val tvEnabled = ThanksManager.shouldShowThanks()

    // Slot 3 holds the TV page when TV is enabled, otherwise the notifications page
    private val pages: Map<Int, PageEntry> = mapOf(
        0 to homePage,
        1 to tocPage,
        2 to searchPage,
        3 to if (tvEnabled) tvHomePage else notificationsPage,
        4 to profilePage
    )

    /**
     * mapOf keeps insertion order, so this starts as the home entry until init calls showPage with
     * the model's index.
     */
    private var currentPage = pages.values.first()

    init {
        // Add each page to the view flipper and its tab to the bottom nav
        for ((index, page) in pages) {
            // Add to the ViewFlipper
            viewFlipper.addView(page.presenter.view)

            // Add to the bottom nav
            val view = page.viewHolder.rootView
            // The listener captures this entry's index and page, so every tab routes through
            // showPage with its own slot number.
            view.setOnClickListener {
                // A tap event is only logged when switching tabs; reselecting the active tab just
                // resumes it.
                if (page != currentPage) {
                    val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                    event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.home_tab)
                    event.set(UsageEvent.CommonEventData.method, page.pageKey)
                    // currentPage is read before showPage replaces it, so this records the tab
                    // being left.
                    event.set(UsageEvent.CommonEventData.nav_from, currentPage.pageKey)
                    event.submit(true)
                }
                showPage(index, page)
            }
            // Views are added in map order, so flipper child n and bottom-nav child n both belong
            // to slot n, which showPage relies on.
            bottomNav.addView(view)
        }

        // An index outside 0 to 4 from the model makes construction throw here.
        val initialIndex = model.getSelectedIndex()
        val initialPage = pages[initialIndex]
            ?: throw IllegalArgumentException("Invalid page index: $initialIndex")

        // isInitial lets showPage run even when the index is 0 and currentPage is already home,
        // and skips onPageHidden for a page never shown.
        showPage(initialIndex, initialPage, isInitial = true)

        // The first callback receives a count and drives a tab dot; the second receives a flag for
        // the TV dot.
        BadgeObserver.observe(activity, { count ->
            onNotificationsCountChanged(count)
        }, { show ->
            showFlipboardTvRedDot(show)
        })
    }

    private fun onNotificationsCountChanged(count: Int) {
        // With TV enabled this picks slot 4, the profile tab; otherwise slot 3, the notifications
        // tab.
        val page = pages[if (tvEnabled) 4 else 3]
        page?.viewHolder?.setDotVisible(count > 0)
    }

    // Called when the already selected tab is tapped again
    private fun resumePage(page: PageEntry, savedInstanceState: Bundle?) {
        // There is no TvHomeView branch, so reselecting the TV tab does nothing; the home result
        // of onBackPressed is ignored.
        when (val presenter = page.presenter) {
            is HomeCarouselPresenter -> presenter.onBackPressed()
            is TocPresenter -> presenter.onTabReselected()
            is SearchPresenter -> presenter.onTabReselected(savedInstanceState)
            is NotificationsTabsView -> presenter.refresh()
            is ProfilePresenter -> presenter.onTabReselected()
        }
    }

    private fun showFlipboardTvRedDot(show: Boolean) {
        // With TV disabled slot 3 is notifications, so this return keeps the TV flag off that tab.
        if (!tvEnabled) return
        val tvPage = pages[3]
        tvPage?.viewHolder?.setDotVisible(show)
    }

    private fun showPage(
        pageIndex: Int,
        page: PageEntry,
        isInitial: Boolean = false,
        savedInstanceState: Bundle? = null,
        pageLoad: String? = null
    ) {
        // Reselect path: the current page is resumed with the given saved state and nothing is
        // hidden or flipped.
        if (!isInitial && page == currentPage) {
            resumePage(currentPage, savedInstanceState)
            return
        }

        // Runs on the initial call too, clearing the home tab's state before the chosen tab is
        // activated.
        currentPage.viewHolder.setActive(false)
        if (!isInitial) {
            currentPage.presenter.onPageHidden()
        }

        currentPage = page
        // Stored so getSelectedIndex on the model returns the open tab next time.
        model.setSelectedIndex(pageIndex)

        // Mark the new page's tab as selected
        page.viewHolder.setActive(true)

        // Tab taps and the initial show pass no pageLoad, so they report "bottom_nav".
        page.presenter.onPageShown(savedInstanceState, pageLoad ?: "bottom_nav")
        // Works as an index because init added flipper children in slot order.
        viewFlipper.displayedChild = pageIndex
    }

    /**
     * Only the home page supplies items; every other tab yields null.
     */
    fun getFeedItems(): List<FeedItem>? {
        return when (val presenter = currentPage.presenter) {
            is HomeCarouselPresenter -> presenter.getItems()
            else -> null
        }
    }

    fun getCurrentPageName(): String {
        return when (val presenter = currentPage.presenter) {
            is HomeCarouselPresenter -> presenter.getCurrentPageName()
            is TocPresenter -> "bottom_nav_page_toc"
            is SearchPresenter -> "bottom_nav_page_search"
            is NotificationsTabsView -> "bottom_nav_page_notifications"
            is ProfilePresenter -> "bottom_nav_page_profile"
            else -> "bottom_nav_page_unknown"  // a safe default
        }
    }

    fun getSection(): Section? {
        return when (val presenter = currentPage.presenter) {
            is HomeCarouselPresenter -> presenter.getCurrentSection()
            else -> null
        }
    }

    /**
     * Home delegates its own back handling; any other tab switches to slot 0 and reports the press
     * as consumed.
     */
    fun handleBackPress(): Boolean {
        return when (val presenter = currentPage.presenter) {
            is HomeCarouselPresenter -> presenter.onBackPressed()
            else -> {
                // Any other page returns to the home page
                pages[0]?.let { homePage ->
                    showPage(0, homePage)
                }
                true
            }
        }
    }

    /**
     * The check keeps the lazy notifications presenter from being built when TV occupies slot 3.
     */
    fun refreshNotifications() {
        if (!tvEnabled) {
            notificationsPresenter.tryFetchNotifications()
        }
    }

    /**
     * An unknown index is silently ignored here, unlike the constructor, which throws; choosing
     * the current tab resumes it with savedInstanceState.
     */
    fun selectPage(pageIndex: Int, savedInstanceState: Bundle?, pageLoad: String?) {
        val page = pages[pageIndex]
            ?: return

        showPage(pageIndex, page, savedInstanceState = savedInstanceState, pageLoad = pageLoad)
    }

    /**
     * Shows a popover anchored on the slot 3 tab, only while home is the current page and
     * ThanksManager allows the hint.
     */
    fun showTvHint() {
        val tvHomeButton = pages[3]?.viewHolder?.rootView
        if (ThanksManager.shouldShowPopoverHint() && currentPage.pageKey == "home" && tvHomeButton != null) {
            ThanksManager.setPopoverHintShown(false)
            val contentView = LayoutInflater.from(activity).inflate(R.layout.tv_popover_content, null)
            val popoverWindow = ArrowPopup(
                activity,
                tvHomeButton,
                contentView,
                ArrowPopup.PopupOrientation.VERTICAL,
                ColorUtil.getColor(activity, R.color.tv_popover_background),
                false
            ) {
                // performClick runs the tab's own listener, so the tap event is logged and
                // showPage switches to slot 3 as for a real tap.
                tvHomeButton.performClick()
            }.also {
                it.setAutoDismiss(true)
                it.setOutsideTouchable(true)
            }
            popoverWindow.show()
        }
    }

    /**
     * Inflated with attachToRoot false; init in the outer class adds rootView to the bottom nav.
     */
    private class BottomNavViewHolder(context: Context, parent: ViewGroup, iconRes: Int, descRes: Int) {
        val rootView = LayoutInflater.from(context).inflate(R.layout.bottom_nav_view, parent, false)
        private val iconView = rootView.findViewById<ImageView>(R.id.bottom_nav_view_icon)
        private val dotView = rootView.findViewById<View>(R.id.bottom_nav_view_dot)
        private val bottomLine = rootView.findViewById<View>(R.id.bottom_nav_view_bottom_line)

        init {
            iconView.setImageResource(iconRes)
            // Same alpha setActive(false) uses, so a new tab looks inactive until it is selected.
            iconView.alpha = 0.32f
            iconView.contentDescription = context.getString(descRes)
        }

        fun setActive(active: Boolean) {
            iconView.isSelected = active
            iconView.alpha = if (active) 1.0f else 0.32f
            // INVISIBLE keeps the line's layout space, so the tab does not shift when selection
            // changes, unlike the dot below, which uses GONE.
            bottomLine.visibility = if (active) View.VISIBLE else View.INVISIBLE
        }

        fun setDotVisible(visible: Boolean) {
            dotView.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
