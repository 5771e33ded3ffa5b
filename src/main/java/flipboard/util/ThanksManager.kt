/*
 * Controls a subscription feature tied to the user's "thanks" account. Visibility depends on a
 * config flag, an English device language and either a config override or an allowed device model.
 * Each UI hint (popover, red dot, takeover, in-feed and watch CTAs) also depends on per-user
 * preference flags stored here. The object also runs the login-then-subscribe flow, chooses the
 * manage-subscription URL and compares server eligibility with the local plan. Status changes are
 * posted on a shared event bus that other screens can observe.
 */
package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import flipboard.app.R
import flipboard.toolbox.applySchedulers
import core.toolbox.rx.BaseObserver
import core.toolbox.rx.EventBus
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardTvPitchActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.Account
import flipboard.service.FlapBaseUrlOverride
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import flipboard.service.ConfigLoader.loadConfig
import flipboard.service.ServiceRegistry
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import java.util.Locale

object ThanksManager {
    /**
     * Single bus for status-changed and subscribed events, exposed read-only through `events`.
     */
    private val thanksEvents = EventBus<ThanksEvent>()
    fun isSubscriptionNone(): Boolean
        = thanksAccount?.subscriptionLevel == "none"
    fun isSubscriptionAll(): Boolean
        = thanksAccount?.subscriptionLevel == "all"
    /**
     * Looked up on each access, so it reflects login or logout without caching.
     */
    private val thanksAccount: Account? get() = FlipboardManager.instance.user.getAccount("thanks")

    @JvmStatic
    fun hasThanksAccount() = thanksAccount != null
    /**
     * Compares only the language code, so any English locale passes, not just the US one. A
     * missing "thanks" service or model list counts as not allowed.
     */
    @JvmStatic
    fun shouldShowThanks(): Boolean = loadConfig().showThanks && Locale.getDefault().language == Locale.US.language && (
            loadConfig().showThanksForNonSamsungDevices
           || ServiceRegistry.servicesById["thanks"]?.whitelistedDeviceNames?.contains(Build.MODEL) == true)
    val events: EventBus<ThanksEvent> get() = thanksEvents
    /**
     * Shows once the time since it was last seen exceeds the pacing; negative pacing is clamped to
     * 0. With no stored time the default is 0, so the first check passes. Example: with a pacing
     * of 3,600,000 ms and a last sighting 30 minutes ago, the check is false.
     */
    fun shouldShowInFeedCta(): Boolean = (shouldShowThanks() && !isSubscriptionAll())
                && (System.currentTimeMillis() - SettingsPreferences.userPrefs.getLong(
                "pref_key_flipboard_tv_home_in_feed_subscription_cta_last_seen", 0L)) >
                        loadConfig().flipboardTvInFeedSubscriptionCtaDisplayPacingMillis.coerceAtLeast(0L)
    fun shouldShowPopoverHint() = shouldShowThanks()
                && FlipboardManager.instance.user.hasPopoverEligibility()
                && !isSubscriptionAll()
                && SettingsPreferences.userPrefs.getBoolean("pref_key_should_show_flipboard_tv_home_popover_hint", true)
    fun shouldShowRedDot() = shouldShowThanks() && SettingsPreferences.userPrefs.getBoolean("pref_key_should_show_flipboard_tv_home_red_dot", true)
    /**
     * True only when the visit count equals the pacing (minimum 1). With a pacing of 3, visits
     * give counts 1, 2, 3, 1, and so on, so the CTA shows on every third visit. Before the first
     * increment the count is 0, so it does not show.
     */
    fun shouldShowWatchCta() = shouldShowThanks() && !isSubscriptionAll()
                && SettingsPreferences.userPrefs.getInt("pref_key_watch_view_visit_count", 0) == loadConfig().flipboardTvWatchViewSubscriptionCtaDisplayPacing.coerceAtLeast(1)
    fun shouldShowTakeover() = shouldShowThanks()
                && !isSubscriptionAll()
                && SettingsPreferences.userPrefs.getBoolean("pref_key_should_show_flipboard_tv_home_takeover", true)
    /**
     * A "none" level is treated as a lapsed plan, so the resubscribe text is used. Every other
     * level gets the subscribe text.
     */
    fun getTvButtonTextRes() = if (isSubscriptionNone()) R.string.flipboard_tv_resubscribe else R.string.flipboard_tv_subscribe

    /**
     * `apply` writes asynchronously, but later reads of the same preferences object see the new
     * value at once.
     */
    fun setInFeedCtaLastSeen() {
        SettingsPreferences.userPrefs.edit().apply {
            putLong("pref_key_flipboard_tv_home_in_feed_subscription_cta_last_seen", System.currentTimeMillis())
            apply()
        }
    }

    fun setPopoverHintShown(value: Boolean) {
        SettingsPreferences.userPrefs.edit().apply {
            putBoolean("pref_key_should_show_flipboard_tv_home_popover_hint", value)
            apply()
        }
    }

    fun setRedDotShown(value: Boolean) {
        SettingsPreferences.userPrefs.edit().apply {
            putBoolean("pref_key_should_show_flipboard_tv_home_red_dot", value)
            apply()
        }
    }

    fun setTakeoverShown(value: Boolean) {
        SettingsPreferences.userPrefs.edit().apply {
            putBoolean("pref_key_should_show_flipboard_tv_home_takeover", value)
            apply()
        }
    }

    /**
     * Wraps back to 1 once the count would exceed the pacing, which keeps the count within 1 to
     * pacing for the equality test in `shouldShowWatchCta`.
     */
    fun incrementWatchViewVisitCount() {
        val newCount = SettingsPreferences.userPrefs.getInt("pref_key_watch_view_visit_count", 0) + 1
        SettingsPreferences.userPrefs.edit().apply {
            putInt("pref_key_watch_view_visit_count", if (newCount <= loadConfig().flipboardTvWatchViewSubscriptionCtaDisplayPacing
                            .coerceAtLeast(1)) newCount else 1)
            apply()
        }
    }

    /**
     * Removing the keys brings back their read defaults: the three flags become true and the count
     * and timestamp become 0, so all hints can show again.
     */
    @JvmStatic
    fun clearTvHomeFlags() {
        SettingsPreferences.userPrefs.edit().apply {
            remove("pref_key_should_show_flipboard_tv_home_red_dot")
            remove("pref_key_should_show_flipboard_tv_home_popover_hint")
            remove("pref_key_should_show_flipboard_tv_home_takeover")
            remove("pref_key_flipboard_tv_home_in_feed_subscription_cta_last_seen")
            remove("pref_key_watch_view_visit_count")
            apply()
        }
    }

    /**
     * Anonymous users log in first. If that login fails, the flow stops with no callback.
     */
    fun requireThanksLogin(
        activity: FlipboardActivity,
        method: UsageEvent.MethodEventData,
        navFrom: String,
        sectionId: String? = null,
        shouldLaunchHome: Boolean = false,
        shouldStartCarousel: Boolean = false,
        performAfterLogin: (() -> Unit)? = null
    ) {
        val studioPublisher = FlipboardManager.instance
        if (studioPublisher.user.isAnonymous()) {
            AccountLoginActivity.startLoginForResult(
                activity,
                navFrom
            ) { result ->
                if (result.isSuccess) {
                    showLoginOrSubscribe(activity, method, navFrom, sectionId, shouldLaunchHome, shouldStartCarousel, performAfterLogin)
                }
            }
        } else {
            showLoginOrSubscribe(activity, method, navFrom, sectionId, shouldLaunchHome, shouldStartCarousel, performAfterLogin)
        }
    }


    /**
     * This call happens only when an account exists
     */
    private fun showLoginOrSubscribe(
        activity: FlipboardActivity,
        method: UsageEvent.MethodEventData,
        navFrom: String,
        sectionId: String?,
        shouldLaunchHome: Boolean,
        shouldStartCarousel: Boolean,
        performAfterLogin: (() -> Unit)?
    ) {
        // Branches on the plan level: "none" opens the resubscription page, "all" is already
        // subscribed, and anything else, including no account or level, starts the service login.
        when {
            isSubscriptionNone() -> {
                openManageSubscriptions(activity, true, navFrom)
            }
            isSubscriptionAll() -> {
                if (shouldLaunchHome) {
                    activity.startActivity(HomeCarouselActivity.createIntent(
                        activity,
                        navFrom,
                        HomeCarouselActivity.index.FlipboardTv()
                    ))
                }
                // Posted even when home is not launched, so listeners refresh for an
                // already-subscribed user.
                thanksEvents.post(ThanksStatusChangedEvent())
            }
            else -> {
                val intent = Intent(activity, ServiceLoginActivity::class.java)
                intent.putExtra("service", "thanks")
                intent.putExtra("extra_entry_point_for_thanks_login", "contentguide")
                intent.putExtra("viewSectionAfterSuccess", false)
                // The callback acts only on `RESULT_OK`; a cancelled or failed login does nothing.
                activity.startActivityForResult(intent, 13371, object : FlipboardActivity.ActivityResultListener {
                    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                        if (resultCode == Activity.RESULT_OK) {
                            UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.general).apply {
                                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.flipboard_tv_pitch)
                                set(UsageEvent.CommonEventData.method, method)
                                set(UsageEvent.CommonEventData.nav_from, navFrom)
                                set(UsageEvent.CommonEventData.section_id, sectionId)
                                submit()
                            }
                            if (shouldStartCarousel) {
                                activity.startActivity(HomeCarouselActivity.createIntent(
                                    activity,
                                    navFrom,
                                    HomeCarouselActivity.index.FlipboardTv()
                                ))
                            }
                            // The caller's action runs before `ThanksSubscribedEvent` is posted.
                            performAfterLogin?.invoke()
                            thanksEvents.post(ThanksSubscribedEvent())
                        }
                    }
                })
            }
        }

    }

    /**
     * Uses a dev URL only when it is configured and the base URL contains "gumby"; otherwise it
     * uses the production URL, which may be null.
     */
    @JvmStatic
    fun openManageSubscriptions(context: Context, requestResubscription: Boolean, navFrom: String) {
        val isGumbyEndpoint = FlapBaseUrlOverride.baseUrl.contains("gumby")
        val manageThanksResubscriptionDevUrl = loadConfig().manageThanksResubscriptionDevUrl
        val manageThanksSubscriptionsDevUrl = loadConfig().manageThanksSubscriptionsDevUrl
        val url: String?  = when {
            requestResubscription -> {
                if(manageThanksResubscriptionDevUrl != null && isGumbyEndpoint){
                    loadConfig().manageThanksResubscriptionDevUrl
                }else{
                    loadConfig().manageThanksResubscriptionUrl
                }
            }
            else -> {
                if(manageThanksSubscriptionsDevUrl != null && isGumbyEndpoint){
                    loadConfig().manageThanksSubscriptionsDevUrl
                }else{
                    loadConfig().manageThanksSubscriptionsUrl
                }
            }
        }
        FlipboardNavigator.openUrl(context, context.getString(R.string.manage_subscriptions_title), url,
                navFrom)
    }

    /**
     * With no account this emits false without calling the server.
     */
    private val eligibilityObservable: Observable<Boolean> get() =
        if (thanksAccount == null) Observable.just(false)
        else FlipboardManager.instance.flapClient.api.isFlipboardTvEligible().applySchedulers().map {
            it.eligibility
        }

    /**
     * The local level is read before the request. A server answer that differs from it counts as a
     * change, in either direction.
     */
    @JvmStatic
    fun showTvManagementIfEligible(context: Context?) {
        val shouldShow = isSubscriptionAll()
        eligibilityObservable.applySchedulers().doOnNext(Consumer { eligibilityResponse ->
            if (eligibilityResponse != shouldShow) {
                FlipboardManager.instance.trackEvent("thanks")
                events.post(ThanksStatusChangedEvent())
                // Only a newly eligible user is sent to the management screen; a loss of
                // eligibility only posts the event. A null context skips navigation.
                if (eligibilityResponse) {
                    context?.run {
                        val intent = HomeCarouselActivity.createIntent(this, "flipboard_tv_management", HomeCarouselActivity.index.FlipboardTv())
                        context.startActivity(intent)
                    }
                }
            }
        }).subscribe(BaseObserver())
    }

    /**
     * Shows the dialog and logs an enter event with the section and entry point.
     */
    fun showSubscriptionRoadblock(activity: FlipboardActivity, sectionId: String?, navFrom: String) {
        SubscriptionRoadblockDialog(activity, sectionId, navFrom).show(
            activity,
            "flipboard_tv_subscription_roadblock"
        )
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.flipboard_tv_pitch)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.section_id, sectionId)
            submit(true)
        }
    }



    /** Reads the plan from the billing service into the thanks account; a change is posted. */
    fun initialize() {
        val account = thanksAccount ?: return
        val level = ServiceLoginActivity.billingPlan ?: "none"
        if (account.subscriptionLevel != level) {
            account.subscriptionLevel = level
            thanksEvents.post(ThanksStatusChangedEvent())
        }
    }

    /** After the user managed the subscription: the plan is read again and the server's eligibility checked. */
    fun refreshSubscriptions(context: Context) {
        // The plan is updated first, so the eligibility comparison in `showTvManagementIfEligible`
        // uses the fresh level.
        initialize()
        showTvManagementIfEligible(context)
    }

    /**
     * Pitches the feature only to users who could see it but have no account yet.
     */
    fun showTvPitchIfNeeded(context: Context)  {
        if (shouldShowThanks() && thanksAccount == null) {
            FlipboardTvPitchActivity.Launcher.launch(context)
        }
    }

}
