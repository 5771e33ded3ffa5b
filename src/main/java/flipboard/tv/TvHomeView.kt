/*
 * Builds the TV home page: a vertical RecyclerView whose TvRowAdapter rows are rebuilt by
 * loadContent. loadContent zips one premium content guide fetch with the section lists that
 * SectionFetcher pushes into a PublishSubject. It then builds rows on the main thread. The loading
 * flag and the swipe spinner are shared by every trigger: page show, swipe refresh, Thanks status
 * changes and account events. Clicks from row holders return through a single TvHomeEventHandler,
 * which picks navigation, login or a subscription roadblock. Subscriptions to both event buses are
 * tied to rootView.
 */
package flipboard.tv

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.app.R
import base.rx.RxUtils
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.gui.FeedPage
import flipboard.gui.dialog.TvWelcomeDialog
import flipboard.gui.section.ItemClickHandler
import flipboard.gui.section.SectionNavigator
import flipboard.model.ConfigContentGuide
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.AccountSession
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.service.EventBus
import flipboard.service.SectionUpdatedEvent
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindTo
import flipboard.util.ThanksStatusChangedEvent
import flipboard.util.ThanksSubscribedEvent
import flipboard.util.isPremium
import flipboard.util.ThanksEvent
import flipboard.util.ThanksManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.subjects.PublishSubject

// Pairs the premium content guide with the fetched home sections.
private object PairZipper : BiFunction<ConfigContentGuide, List<Section>, Pair<ConfigContentGuide, List<Section>>> {
    override fun apply(guide: ConfigContentGuide, following: List<Section>): Pair<ConfigContentGuide, List<Section>> {
        return Pair(guide, following)
    }
}

/**
 * Home page for the TV feed. All views, listeners and event subscriptions are set up in init, and
 * content loads in onPageShown.
 */
class TvHomeView(activity: FlipboardActivity) : FeedPage {
    val activity = activity

    @SuppressLint("InflateParams")
    private val rootView = LayoutInflater.from(activity).inflate(R.layout.flipboard_tv_home, null)

    /**
     * Set at the start of loadContent and cleared only in doFinally of the zipped stream. A load
     * therefore blocks new loads until that stream completes, errors or is disposed.
     */
    private var loading = false
    /**
     * These vals are assigned in init, which Kotlin allows because init runs as part of
     * construction.
     */
    private val eventHandler: TvHomeEventHandler
    private val adapter: TvRowAdapter
    private val followingButton: View
    private val swipeRefreshLayout: SwipeRefreshLayout

    override fun getView(): View {
        return rootView
    }

    override fun onPageShown(navFrom: Bundle?, typeForLogging: String?) {
        loadContent()
        if (ThanksManager.shouldShowRedDot()) {
            ThanksManager.setRedDotShown(false)
        }
        // The listener in init on this same bus acts only when the event is a
        // ThanksStatusChangedEvent.
        ThanksManager.events.post(ThanksEvent())
    }

    override fun onPageHidden() {
    }

    private fun loadContent() {
        // A swipe or event that arrives while a load is running is dropped, not queued.
        if (loading) {
            return
        }

        loading = true
        // The spinner is shown for every trigger, not only for swipes, and is cleared in
        // doFinally.
        swipeRefreshLayout.isRefreshing = true

        val config = ConfigLoader.loadConfig()
        // Users with an all-access subscription get flipboardTvHomeContents. Every other state,
        // including partial subscriptions, gets the NoSub list.
        val sections = if (ThanksManager.isSubscriptionAll()) {
            config.flipboardTvHomeContents
        } else {
            config.flipboardTvHomeContentsNoSub
        }

        val premiumContentGuide = RxUtils.wrap(
            FlipboardManager.instance.flapClient.fetchPremiumContentGuide()
        )
        // toSerialized keeps onNext calls serialized if SectionFetcher emits from several threads.
        // A PublishSubject replays nothing, so the zip must be subscribed before fetchSections
        // emits.
        val followingSubject = PublishSubject.create<List<Section>>().toSerialized()
        // zip emits only after both sources have produced a value, pairing first with first. For
        // example, a guide that arrives early waits for the first sections list. An error from
        // either source ends the combined stream.
        val contentGuideSubject = Observable.zip(
            premiumContentGuide,
            followingSubject,
            PairZipper
        )

        // Rows are built on the main thread, because buildRows changes the adapter that backs the
        // RecyclerView.
        RxUtils.observeOnMain(contentGuideSubject)
            .doOnNext { (contentGuide, followingSections) ->
                val libraryGroup = contentGuide.sections?.find { it.isGroup("premium") }

                adapter.buildRows(sections, followingSections, libraryGroup?.sections)
            }
            .doFinally {
                loading = false
                swipeRefreshLayout.isRefreshing = false
            }
            .subscribe(ObserverAdapter())

        // Sections without a remoteId are dropped before fetching.
        val sectionsToFetch = sections.mapNotNull { it.remoteId }
            .map { FlipboardManager.instance.user.findOrCreateSection(it, null, null, "flipboard", null, false) }
            .filterNotNull()

        // This call comes after the subscription above so that no sections list is lost. Entries
        // for which findOrCreateSection returns null are filtered out. For example, four
        // configured entries with one lacking a remoteId and one null section give two fetches.
        SectionFetcher.fetchSections(
            sectionsToFetch,
            true,
            30,
            sectionsSubject = followingSubject
        )
    }

    /**
     * Shown only when the user follows at least one premium section. It is re-checked on each
     * SectionUpdatedEvent.
     */
    private fun updateFollowingButton() {
        followingButton.visibility = if (FlipboardManager.instance.user.sections.any { it.isPremium() }) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Row holders call back through this interface; the object in init routes each callback to
     * navigation, login or subscription prompts.
     */
    interface TvHomeEventHandler {
        fun onSectionLinkClick(sectionLink: ValidSectionLink)
        fun onFeedModuleClick(onLoginComplete: () -> Unit)
        fun onItemClick(item: ValidItem<FeedItem>, sectionId: String, view: View)
        fun onReloadRequested()
    }

    /**
     * Removes the inflated takeover from its parent. The view must still be attached, since parent
     * is cast without a null check.
     */
    private class TakeoverDismissListener(private val takeoverView: View) : View.OnClickListener {
        override fun onClick(view: View) {
            (takeoverView.parent as ViewGroup).removeView(takeoverView)
        }
    }

    init {
        eventHandler = object : TvHomeEventHandler {
            override fun onItemClick(item: ValidItem<FeedItem>, sectionId: String, view: View) {
                // Clicks for a section id that the user does not have are ignored.
                val section = FlipboardManager.instance.user.findSectionById(sectionId) ?: return
                // Sections flagged noAccess show the subscription roadblock instead of opening the
                // item.
                if (section.meta.noAccess) {
                    ThanksManager.showSubscriptionRoadblock(this@TvHomeView.activity, sectionId, "flipboard_tv_home")
                } else {
                    ItemClickHandler.handleClick(
                        item,
                        section,
                        0,
                        activity = this@TvHomeView.activity,
                        inBackground = false,
                        v = view,
                        usageNavFrom = "flipboard_tv_home"
                    )
                }
            }

            override fun onFeedModuleClick(onLoginComplete: () -> Unit) {
                // onLoginComplete is passed as performAfterLogin. The takeover button uses it to
                // remove the takeover.
                ThanksManager.requireThanksLogin(
                    this@TvHomeView.activity,
                    UsageEvent.MethodEventData.feed_module,
                    "flipboard_tv_home",
                    performAfterLogin = onLoginComplete
                )
            }

            override fun onSectionLinkClick(sectionLink: ValidSectionLink) {
                // Only a link whose remoteId equals the configured local TV id opens
                // FlipboardLocalTvActivity. Every other link goes through SectionNavigator.
                val flipboardTvLocalSectionId = ConfigLoader.loadConfig().flipboardTvLocalRemoteId
                if (sectionLink.remoteId == flipboardTvLocalSectionId) {
                    FlipboardLocalTvActivity.Launcher.start(this@TvHomeView.activity)
                } else {
                    SectionNavigator.forSectionLink(sectionLink)
                        .open(this@TvHomeView.activity, "flipboard_tv_home")
                }
            }

            override fun onReloadRequested() {
                // A reload request only removes the subscription call-to-action row; it does not
                // call loadContent.
                adapter.removeSubscriptionCta()
            }
        }

        // This is the same view later stored in followingButton. The !! throws if the layout lacks
        // it.
        rootView.findViewById<View>(R.id.flipboard_tv_home_following_button)!!.setOnClickListener {
            FlipboardTvTocActivity.Launcher.start(this.activity, "flipboard_tv_home")
        }

        adapter = TvRowAdapter(activity, eventHandler)

        // Swipe refresh goes through loadContent, so the loading guard also drops swipes during a
        // running load.
        swipeRefreshLayout = (rootView.findViewById(R.id.flipboard_tv_home_swipe_refresh) as SwipeRefreshLayout).apply {
            setColorSchemeResources(R.color.swipe_refresh_color)
            setOnRefreshListener {
                loadContent()
            }
        }

        rootView.findViewById<View>(R.id.flipboard_tv_home_subscription_button).setOnClickListener {
            // Users with all or no subscription go to manage subscriptions. Any other state gets
            // the roadblock with no section id.
            if (ThanksManager.isSubscriptionAll() || ThanksManager.isSubscriptionNone()) {
                ThanksManager.openManageSubscriptions(activity, false, "flipboard_tv_home")
            } else {
                ThanksManager.showSubscriptionRoadblock(activity, null, "flipboard_tv_home")
            }
        }

        followingButton = rootView.findViewById<View>(R.id.flipboard_tv_home_following_button)
        rootView.findViewById<RecyclerView>(R.id.flipboard_tv_home_recycler_view).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = this@TvHomeView.adapter
        }

        // Sets the initial visibility before any SectionUpdatedEvent arrives.
        updateFollowingButton()

        val thanksEventObservable = ThanksManager.events.events()
        // The subscription is tracked against rootView through bindTo.
        RxUtils.observeOnMain(thanksEventObservable).doOnNext { event ->
                if (event is ThanksStatusChangedEvent) {
                    // ThanksSubscribedEvent also shows the welcome dialog. Every status change
                    // reloads content.
                    when (event) {
                        is ThanksSubscribedEvent -> {
                            // The welcome dialog is added by tag through the activity's fragment
                            // manager; it is not shown directly.
                            activity.supportFragmentManager.beginTransaction().apply {
                                add(TvWelcomeDialog(), "flipboard_tv_welcome")
                                commit()
                            }
                        }
                    }
                    loadContent()
                }
            }.bindTo(rootView).subscribe()

        val userEventObservable = EventBus.events()
        // The subscription is bound to rootView like the Thanks one. Each AccountSession event
        // reloads content, subject to the loading guard.
        RxUtils.observeOnMain(userEventObservable).doOnNext { event ->
                if (event is AccountSession) {

                    // An account change triggers a full reload, while a section change only
                    // refreshes the following button.
                    loadContent()
                } else if (event is SectionUpdatedEvent) {
                    updateFollowingButton()
                }
            }.bindTo(rootView).subscribe()

        // The ViewStub inflates the takeover in place. setTakeoverShown(false) is then called in
        // the same block.
        if (ThanksManager.shouldShowTakeover()) {
            val viewStub = rootView.findViewById<ViewStub>(R.id.flipboard_tv_home_takeover_stub)
            val takeoverView: View = viewStub.inflate()

            // Making the overlay clickable lets it consume touches, so they do not reach the list
            // beneath it.
            takeoverView.isClickable = true

            val takeoverButton: TextView = takeoverView.findViewById(R.id.flipboard_tv_takeover_button)
            takeoverButton.setText(ThanksManager.getTvButtonTextRes())
            takeoverButton.setOnClickListener {
                // The takeover button removes the overlay only after login completes. The close
                // control removes it at once through TakeoverDismissListener.
                eventHandler.onFeedModuleClick {
                    (takeoverView.parent as ViewGroup).removeView(takeoverView)
                }
            }

            takeoverView.findViewById<View>(R.id.flipboard_tv_takeover_close).setOnClickListener(TakeoverDismissListener(takeoverView))

            ThanksManager.setTakeoverShown(false)
        }
    }
}
