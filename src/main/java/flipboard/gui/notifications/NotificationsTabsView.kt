/*
 * Builds a two-tab notifications page: a ViewPager whose adapter shows all notifications in one
 * list and shared-with items in another, with a tab strip, settings and refresh buttons. Data
 * comes from the user's notifications section: tryFetchNotifications asks for new items and
 * applySectionItems rebuilds both lists from the section's current items. In the constructor it
 * subscribes to the section's item events, keeps only Stopped, Finished and Error, and handles
 * them on the main thread to update the lists and the refresh indicator. onPageShown and
 * onPageHidden toggle the adapter's active state, and unsubscribe disposes the event subscription.
 * When the user has no notifications section, no subscription is made and fetches do nothing.
 */
package flipboard.gui.notifications

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FeedPage
import flipboard.gui.tabs.SlidingTabLayout
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.service.getConfigSetting
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.SimpleObserver
import flipboard.util.bindTo
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate

class NotificationsTabsView(private val activity: FlipboardActivity, model: TabsModel, isMagazine: Boolean) : FeedPage {
    /**
     * The adapter receives tryFetchNotifications as a callback, so it can request a fetch on its
     * own.
     */
    private val pagerAdapter = NotificationsPagerAdapter(activity, ::tryFetchNotifications)

    private val container = FrameLayout(activity)
    private var subscription: Disposable? = null

    private val section = FlipboardManager.instance.user.notificationsSection

    interface TabsModel {
        fun getCurrentTab(): Int
        fun selectTab(position: Int)
    }

    init {
        val view = activity.layoutInflater.inflate(R.layout.notifications_tabs_view, container, false)

        val pager = view.findViewById<ViewPager>(R.id.notifications_pager)
        val tabs = view.findViewById<SlidingTabLayout>(R.id.notifications_tab_layout)
        val titleView = view.findViewById<View>(R.id.notifications_title)

        pager.adapter = pagerAdapter
        // The starting tab comes from the model, and each later page change is reported back
        // through PageChangeListener, so the model and the pager stay in step.
        pager.setCurrentItem(model.getCurrentTab(), false)
        pager.addOnPageChangeListener(PageChangeListener(model))

        if (!isMagazine) {
            titleView.visibility = View.GONE
        }

        tabs.setViewPager(1, pager, pagerAdapter)
        tabs.setSelectedIndicatorColors(ContextCompat.getColor(activity, R.color.notifications_tab_indicator))

        view.findViewById<View>(R.id.notifications_settings_button).setOnClickListener {
            FLPreferenceActivity.launchNotificationsOnly(activity)
        }

        view.findViewById<View>(R.id.notifications_refresh_button).setOnClickListener { tryFetchNotifications() }

        container.addView(view)

        // Events reach the consumer only through doOnNext; SimpleObserver only subscribes and
        // gives the Disposable that unsubscribe releases.
        section?.also { section ->
            section.itemEventBus.events()
                    .bindTo(container)
                    .filter(SectionEventFilter)
                    .observeOnMain()
                    .doOnNext(SectionEventConsumer(section, this))
                    .also {
                        val disposable = SimpleObserver<Section.SectionItemEvent>()
                        it.subscribe(disposable)
                        subscription = disposable
                    }
        }
    }

    private class PageChangeListener(private val model: TabsModel) : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            model.selectTab(position)
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    override fun onPageShown(startingIntent: Bundle?, id: String?) {
        pagerAdapter.setActive(true)
        // Showing the page always starts a fetch.
        tryFetchNotifications()
    }

    override fun onPageHidden() {
        pagerAdapter.setActive(false)
    }

    fun unsubscribe() {
        subscription?.dispose()
    }

    override fun getView(): View = container

    fun refresh() {
        pagerAdapter.scrollCurrentToTop()
    }

    fun tryFetchNotifications() {
        section?.also { section ->
            if (!SectionFetcher.fetchNew(section, false, getConfigSetting().notificationFetchLimitOverride)) {
                pagerAdapter.setRefreshing(false)
            }
            applySectionItems(section, false)
        }
    }

    private fun applySectionItems(section: Section, scrollToTop: Boolean = false) {
        // Items the user chose to hide are dropped before either list is built.
        val notificationsItems = section.items
                .filterNot { FlipboardManager.instance.user.shouldHide(it, true) }
                .map { NotificationItem.fromFeedItem(it) }

        // noItems is checked before showNetworkError, so an empty section that is still fetching
        // shows a loading row even when offline.
        val noItems = notificationsItems.isEmpty() && section.isFetching
        val showNetworkError = notificationsItems.isEmpty() && !FlipboardManager.instance.networkManager.isConnected()

        // Both tabs get the same single loading or error row in those two cases.
        val allItems = if (noItems) {
            listOf(NotificationItem.loading())
        } else if (showNetworkError) {
            listOf(NotificationItem.networkError())
        } else {
            val noSharedWithYouItem = notificationsItems.filter { it.feedItem?.notificationType != NotificationsAdapter.NotificationType.TYPE_SHARED_WITH.typeName }
            (if (!section.isEndReached && FlipboardManager.instance.networkManager.isConnected()) {
                noSharedWithYouItem + NotificationItem.loading()
            } else {
                noSharedWithYouItem
            })
        }

        val sharedWithYouItems = if (noItems) {
            listOf(NotificationItem.loading())
        } else if (showNetworkError) {
            listOf(NotificationItem.networkError())
        } else {
            // The shared-with-you row is added only after at least one shared item, so an empty
            // shared list stays empty with no extra row.
            notificationsItems.filter { it.feedItem?.notificationType == NotificationsAdapter.NotificationType.TYPE_SHARED_WITH.typeName }.let {
                if (it.isNotEmpty()) {
                    it + NotificationItem.sharedWithYouRow()
                } else {
                    it
                }
            }
        }

        pagerAdapter.setNotifications(allItems, scrollToTop)
        pagerAdapter.setSharedWithYouItems(sharedWithYouItems)
    }

    private class SectionEventConsumer(
            private val section: Section,
            private val tabs: NotificationsTabsView
    ) : Consumer<Section.SectionItemEvent> {
        override fun accept(event: Section.SectionItemEvent) {
            when (event) {
                is Section.SectionItemEvent.Stopped -> {
                    // An incomplete stop turns the refresh indicator on; nothing else happens for
                    // this event.
                    if (!event.isComplete) {
                        tabs.pagerAdapter.setRefreshing(true)
                    }
                }
                is Section.SectionItemEvent.Finished -> {
                    val items = section.items
                    // A finish with items marks them all read, clears the unread count and scrolls
                    // to top; a finish with no items only rebuilds the lists.
                    val scrollToTop = if (items.isNotEmpty()) {
                        FlipboardManager.instance.markNotificationsRead(section, items)
                        FlipboardManager.instance.user.setUnreadNotificationCount(0)
                        true
                    } else {
                        false
                    }

                    tabs.applySectionItems(section, scrollToTop)
                    tabs.pagerAdapter.setRefreshing(false)
                }
                else -> {
                    tabs.applySectionItems(section)
                    tabs.pagerAdapter.setRefreshing(false)
                }
            }
        }
    }

    private object SectionEventFilter : Predicate<Section.SectionItemEvent> {
        override fun test(t: Section.SectionItemEvent): Boolean {
            return t is Section.SectionItemEvent.Stopped || t is Section.SectionItemEvent.Finished || t is Section.SectionItemEvent.Error
        }
    }
}
