/*
 * Decides whether a pre-roll video ad should be fetched for a feed item. When it should, it builds
 * an IMA ads loader from a Flint ad query, and falls back to a loader with feed-only targeting if
 * that query fails. The singleton's shared state drives the decision: adLoader marks a fetch in
 * flight, and adInProgress with lastAdShownMillis drives pacing. onAdEvent records ad starts,
 * while onVideoChanged and the foreground listener clear adInProgress so the next tryToLoadAd
 * fetches without pacing. Foreground resets happen only after subscribeToForeground has been
 * called.
 */
package flipboard.service

import android.app.Activity
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import common.toolbox.RxExtensions
import common.toolbox.lifecycle.AppStateEvent
import core.util.state.AppStateMonitor
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.gui.board.AppVersionChecker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FlintObject
import flipboard.util.ErrorLogger
import flipboard.util.ImaAdTagBuilder
import flipboard.util.ImaAdTagBuilder.CustomTargetingKeys
import flipboard.util.Logger
import flipboard.util.ThanksManager
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeEmitter
import io.reactivex.rxjava3.core.MaybeOnSubscribe
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.TimeUnit

object PrerollVideoAds {

    private val logger = Logger.getOrCreate("preroll_video_ad_manager")
    /**
     * Non-null while a Flint query runs; tryToLoadAd refuses to fetch then, and
     * ClearAdLoaderAction nulls it after the query terminates.
     */
    private var adLoader: Disposable? = null
    /**
     * False makes the next tryToLoadAd fetch with no frequency cap and no dice roll; set on
     * STARTED, cleared on foreground or onVideoChanged.
     */
    private var adInProgress = false
    /**
     * Mirrors isVideoInitialized of the latest ad event, so onVideoChanged resets pacing only when
     * that was true.
     */
    private var pendingGuaranteedAd = false
    /**
     * Stays 0 until the first ad starts, which makes the elapsed-seconds value huge and never
     * blocks the frequency cap.
     */
    private var lastAdShownMillis = 0L
    private var foregroundListenerRegistered = false

    /**
     * The flag stops repeat calls from adding duplicate listeners; the returned subscription is
     * discarded, so the listener is never removed.
     */
    fun subscribeToForeground() {
        if (!foregroundListenerRegistered) {
            AppStateMonitor.events().doOnNext(AppForegroundListener).subscribe()
            foregroundListenerRegistered = true
        }
    }

    fun onAdEvent(event: AdEvent, isVideoInitialized: Boolean) {
        // Overwritten by every event, AD_PROGRESS included.
        pendingGuaranteedAd = isVideoInitialized
        // Progress events are kept out of the debug log; all other types are logged with any ad
        // data.
        if (event.type != AdEvent.AdEventType.AD_PROGRESS) {
            logger.debug("ad event: ${event.type.name}")
            event.adData?.let {
                logger.debug("ad event log: %s", it)
            }
        }
        if (event.type == AdEvent.AdEventType.STARTED) {
            lastAdShownMillis = System.currentTimeMillis()
            adInProgress = true
        }
    }

    fun onVideoChanged() {
        if (pendingGuaranteedAd) {
            pendingGuaranteedAd = false
            adInProgress = false
            logger.debug("video changed while playing ad, next video will have guaranteed ad")
        }
    }

    fun tryToLoadAd(activity: Activity, sectionId: String, feedItem: FeedItem,
            adEventListener: AdEvent.AdEventListener): Maybe<ImaAdsLoader> {
        val secondsSinceLastAd = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastAdShownMillis)
        // Branches are checked top to bottom and the first match wins, so an in-flight fetch, a
        // subscription or an unsupported version blocks even a first attempt.
        val shouldFetchAd = when {
            adLoader != null -> {
                logger.debug("[tryToLoadAd] skip, another pre-roll video ad fetch is already in progress")
                false
            }
            ThanksManager.isSubscriptionAll() -> {
                logger.debug("[tryToLoadAd] don't fetch, users with Streamwave subscriptions are exempt from pre-roll video ads")
                false
            }
            !AppVersionChecker.isCurrentVersionSupported(ConfigLoader.loadConfig().prerollVideoMinAppVersion, false) -> {
                logger.debug("[tryToLoadAd] pre-roll video ads not enabled for current app version: 4.2.59 (requires ${ConfigLoader.loadConfig().prerollVideoMinAppVersion})")
                false
            }
            !adInProgress -> {
                logger.debug("[tryToLoadAd] fetching pre-roll video ad, first attempt after opening/foregrounding app")
                true
            }
            // Example: min 60 seconds with 45 elapsed skips; 60 elapsed falls through to the dice
            // roll.
            secondsSinceLastAd < ConfigLoader.loadConfig().prerollVideoAdPacingMinSecondsBetweenAds -> {
                logger.debug("[tryToLoadAd] skip due to frequency cap, elapsed seconds since last ad: $secondsSinceLastAd (requires >= ${ConfigLoader.loadConfig().prerollVideoAdPacingMinSecondsBetweenAds})")
                false
            }
            else -> {
                // Roll is 1..100 inclusive; with percent 30, rolls 1..30 fetch (30% chance),
                // percent 0 never fetches and 100 always does.
                val random = (1..100).random()
                if (random <= ConfigLoader.loadConfig().prerollVideoAdPacingPercentToCallAd) {
                    logger.debug("[tryToLoadAd] fetching pre-roll video ad, rolled a $random (requires <= ${ConfigLoader.loadConfig().prerollVideoAdPacingPercentToCallAd} to load ad)")
                    true
                } else {
                    logger.debug("[tryToLoadAd] lucky! no ad! rolled a $random (requires <= ${ConfigLoader.loadConfig().prerollVideoAdPacingPercentToCallAd} to load ad)")
                    false
                }
            }
        }
        // Maybe.create defers the query until subscription; Maybe.empty completes at once with no
        // loader.
        return if (shouldFetchAd) {
            Maybe.create(PrerollAdSource(sectionId, activity, feedItem, adEventListener))
        } else {
            Maybe.empty()
        }
    }

    private class PrerollAdSource(
            private val sectionId: String,
            private val activity: Activity,
            private val feedItem: FeedItem,
            private val adEventListener: AdEvent.AdEventListener
    ) : MaybeOnSubscribe<ImaAdsLoader> {

        override fun subscribe(emitter: MaybeEmitter<ImaAdsLoader>) {
            // The query runs on IO and delivers on main; the stream checks that ads exist, takes
            // the first ad and builds a loader. The emitter is resolved from the side-effect
            // callbacks, not by the stream's own result.
            adLoader = RxExtensions.observeOnMain(RxExtensions.subscribeOnIo(FeedRequestManager.queryAds(sectionId, null, null, 0, null, null, null,
                    null, null, null, null, false, true, adSource = "preroll")))
                    .doOnNext(FlintAdsPresenceCheck)
                    .map(FlintFirstAdMapper)
                    .doOnNext(Consumer { ad ->
                        val flcpm: String?
                        val vastCDNKey: String?
                        if (ad.isVast) {
                            // A non-null override wins over the ad's own flcpm.
                            flcpm = AdUnitOverrides.flcpmOverride ?: ad.flcpm
                            vastCDNKey = ad.item?.vastCDNKey
                        } else {
                            // Non-VAST ads send no flcpm or CDN key in the targeting.
                            flcpm = null
                            vastCDNKey = null
                        }
                        logger.debug("[tryToLoadAd] received a flint ad " +
                                "-- type: ${ad.ad_type}, subtype: ${ad.sub_type}, flcpm: $flcpm, vastCDNKey: $vastCDNKey ")
                        val adsLoader = ImaAdTagBuilder.createAdsLoader(activity, feedItem.sourceURL, CustomTargetingKeys(feedItem.partnerID,
                                        feedItem.duration, sectionId, feedItem.relatedTopicTags,
                                        flcpm, ad.flint_bidder, ad.flint_ad_id, vastCDNKey),
                                adEventListener)
                        // A null loader completes the Maybe empty, so the caller plays no ad.
                        if (adsLoader != null) {
                            logger.debug("[tryToLoadAd] IMA ad loader created successfully")
                            emitter.onSuccess(adsLoader)
                        } else {
                            logger.debug("[tryToLoadAd] failed to create IMA ad loader")
                            emitter.onComplete()
                        }
                    })
                    .doOnError(Consumer { e ->
                        logger.debug("[tryToLoadAd] flint ad query failed, fall back to fetch from GAM: %-E", e)
                        // Runs for query failures and for an empty ad list; the fallback targeting
                        // uses only feed and section values, with no Flint bid data.
                        val adsLoader = ImaAdTagBuilder.createAdsLoader(activity, feedItem.sourceURL,
                                CustomTargetingKeys(feedItem.partnerID, feedItem.duration,
                                        sectionId, feedItem.relatedTopicTags),
                                adEventListener)
                        if (adsLoader != null) {
                            logger.debug("[tryToLoadAd] IMA ad loader created successfully")
                            emitter.onSuccess(adsLoader)
                        } else {
                            logger.debug("[tryToLoadAd] failed to create IMA ad loader")
                            emitter.onComplete()
                        }
                        // Logged after the emitter is resolved, so reporting does not delay the
                        // fallback loader.
                        ErrorLogger.logException(e, "preroll_video_ad_manager: Flint request failed")
                    })
                    .doAfterTerminate(ClearAdLoaderAction)
                    .subscribeWith(ObserverAdapter<Ad>())
        }

        private object FlintAdsPresenceCheck : Consumer<FlintObject> {
            override fun accept(result: FlintObject) {
                // Throwing turns a null or empty ad list into the error path and its fallback
                // loader.
                if (result.ads.isNullOrEmpty()) {
                    throw IllegalStateException("No ads in result object")
                }
            }
        }

        private object FlintFirstAdMapper : Function<FlintObject, Ad> {
            override fun apply(result: FlintObject): Ad {
                // Only the first ad is used; the presence check ensures at least one exists.
                return result.ads[0]
            }
        }

        private object ClearAdLoaderAction : Action {
            override fun run() {
                adLoader = null
            }
        }

    }

    private object AppForegroundListener : Consumer<AppStateEvent> {
        override fun accept(lifecycleEvent: AppStateEvent) {
            // Every other app state event leaves pacing unchanged.
            if (lifecycleEvent is AppStateEvent.Foregrounded) {
                logger.debug("app foregrounded")
                adInProgress = false
            }
        }
    }
}
