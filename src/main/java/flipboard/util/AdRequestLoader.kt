/*
 * Builds and starts the ad request for one feed slot, used as an RxJava Function that maps an
 * optional limit-ad-tracking value to an observable of AdHolder. It first marks the shared Ad with
 * its position, then collects targeting key-values from ad hints, autoplay state, flint
 * header-bidding data, brand safety and board topics into one map. A when over the ad's type then
 * picks the loader. Every branch's result is chained to a brand-safety step, which fetches keys
 * only when the ad carries a brandsafety id.
 */
package flipboard.util

import flipboard.gui.board.BoardTopics
import flipboard.gui.board.BrandSafetyHelper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdUnitOverrides
import flipboard.service.AdTracker
import flipboard.service.AdTracker.AdHolder
import flipboard.service.BrandSafetyService
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import lib.core.user.state.NglStatus
import lib.layout.AdSizeProvider
import lib.toolbox.scheduled
import lib.toolbox.util.Optional

/**
 * Holds every input for one slot request, so each apply call reuses the same ad, sizes and flags
 * and differs only in the tracking setting.
 */
private class AdRequestLoader(private val adPosition: Int,
                              private val ad: Ad,
                              private val retryBrandSafety: Boolean,
                              private val item: FeedItem?,
                              private val section: Section?,
                              private val width: Int,
                              private val height: Int,
                              private val adSizeProvider: AdSizeProvider,
                              private val brandSafetyEnabled: Boolean,
                              private val nglEnabled: Boolean,
                              private val autoplayRequested: Boolean,
                              private val flintAd: Ad?,
                              private val boardTopics: BoardTopics?,
                              private val dfpRequested: Boolean,
                              private val sizeCheckRequested: Boolean) : Function<Optional<String>, ObservableSource<out AdHolder>> {

    /**
     * The Ad is changed in place (position, impressionReason), so callers holding the same Ad see
     * these values even if the request later fails.
     */
    override fun apply(adTrackingSetting: Optional<String>): ObservableSource<out AdHolder> {
        AdTracker.logger.apply {
            debug("Ad position: $adPosition, ad type: ${ad.ad_type}, ad item type: ${ad.item?.type} ")
        }
        ad.position = adPosition
        if (retryBrandSafety) {
            ad.impressionReason = "brand_safety_retry"
        }
        val adHolder = AdHolder(ad)
        // Item hints win over section hints; when both are null, unit is null and keyValues starts
        // as an empty map.
        val adhints = item?.adhints ?: section?.meta?.adHints
        val unit = adhints?.let { AdUtil.getAdUnit(it) }
        val adSizes = AdUtil.dfpSizes(width, height, adSizeProvider, brandSafetyEnabled)
        // toMutableMap makes a new map, so the keys added below never change the unit's own kvs.
        val keyValues = unit?.kvs?.toMutableMap() ?: mutableMapOf()
        if (nglEnabled) {
            keyValues["ngl"] = "1"
        }
        // An empty setting adds no limit_ad_tracking key at all, rather than an empty value.
        val limitAdTracking = adTrackingSetting.get()
        if (limitAdTracking != null) {
            keyValues["limit_ad_tracking"] = limitAdTracking
        }
        keyValues["ad_position"] = adPosition
        // Both the global preference and this slot's request must allow autoplay: with the
        // preference on but autoplayRequested false, autoplay_video_ok is "0".
        val autoplayVideoOk = VideoPlaybackHelper.isAutoplayEnabled && autoplayRequested
        var flcpmSet = false
        keyValues["autoplay_video_ok"] = if (autoplayVideoOk) "1" else "0"
        keyValues["ngl"] = if (NglStatus.isEnabled()) "1" else "0"
        flintAd?.apply {
            val flcpm = this.flcpm
            if (flcpm != null) {
                AdTracker.logger.apply {
                    debug("flint header bidding: flcpm $flcpm ad_type ${ad_type} sub_type ${sub_type} ")
                }
                // A VAST flint ad only sends FLCPM when autoplay is allowed; otherwise flcpmSet
                // stays false and the DFP call below receives null instead of flintAd. An override
                // value, when present, replaces the bid.
                if (this.isVast.not() || autoplayVideoOk) {
                    keyValues["FLCPM"] = AdUnitOverrides.flcpmOverride ?: flcpm
                    flcpmSet = true
                }
            }
            // Bidder and ad id are sent even when FLCPM was skipped.
            flint_bidder?.let { keyValues["flint_bidder"] = it }
            flint_ad_id?.let { keyValues["flint_ad_id"] = it }
        }
        if (BrandSafetyHelper.isBrandSafetyActive(brandSafetyEnabled)) {
            keyValues["brand_safety"] = "1"
        }
        boardTopics?.let {
            if (it.brandSafetyTags.isNotEmpty()) {
                keyValues["brand_safety_tags"] = it.brandSafetyTags
            }
            if (it.keywords.isNotEmpty()) {
                keyValues["keywords"] = it.keywords
            }
            if (it.adjacentTopics.isNotEmpty()) {
                keyValues["adjacent_topics"] = it.adjacentTopics
            }
        }
        if (retryBrandSafety) {
            keyValues["brand_safety_fill"] = "1"
        }
        // Branches are tried in order and the first match wins, so a Facebook ad never reaches the
        // ad_type checks.
        val adRequest = when {
            ad.isFacebookAd -> {
                FacebookAdLoader.load(adHolder, brandSafetyEnabled)
            }
            ad.ad_type == "standard" && ad.item.isMraidAdx -> {
                AdUtil.requestNative(adHolder, brandSafetyEnabled, adSizes)
            }
            ad.ad_type == "native" && ad.item.isNativeAdx -> {
                AdUtil.requestNativeAdx(adHolder, brandSafetyEnabled, width, height, null, keyValues, false, null)
            }
            // A DFP redirect needs a unit id from the hints or one already on the item; with
            // neither it falls through to the later branches.
            ad.ad_type == "native" && ad.item?.isDfpRedirect == true && (unit != null || ad.item?.dfp_unit_id != null) -> {
                // When DFP is requested, the hint unit's id replaces any dfp_unit_id already on
                // the item.
                if (dfpRequested && unit != null) {
                    adHolder.ad.item.dfp_unit_id = unit.unit_id
                }
                // a 300x250 slot first asks Amazon TAM for extra key values
                @Suppress("LiftReturnOrAssignment")
                if (sizeCheckRequested && adSizes.firstOrNull { size -> size.width == 300 && size.height == 250 } != null) {
                    val time = System.currentTimeMillis()
                    // The wait for TAM is added to the ad's loadingTime before the DFP call
                    // starts.
                    scheduled(AdUtil.requestTamKeyValues()).flatMap { tamCustomTargetingKeyValues ->
                        ad.loadingTime += System.currentTimeMillis() - time
                        // In map plus, the right side wins on duplicate keys, so this slot's own
                        // key-values override TAM values with the same name.
                        AdUtil.requestDfp(adHolder, brandSafetyEnabled, width, height, adSizes, tamCustomTargetingKeyValues + keyValues, adSizeProvider.extras(),
                                if (flcpmSet) flintAd else null, dfpRequested)
                    }

                } else {
                    AdUtil.requestDfp(adHolder, brandSafetyEnabled, width, height, adSizes, keyValues, adSizeProvider.extras(),
                            if (flcpmSet) flintAd else null, dfpRequested)
                }
            }
            // Ads that already carry their content are emitted directly without a network request,
            // but a VAST ad is only allowed when autoplay was requested for this slot.
            ad.isValid && ad.isThirdPartyNetworkAd.not() -> {
                if (ad.isVast && autoplayRequested.not()) {
                    Observable.error(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
                } else {
                    AdUtil.recordVastPlayback(adHolder)
                    Observable.just(adHolder)
                }
            }
            else -> {
                Observable.error(IllegalArgumentException("Unknown ad type: ${ad.ad_type}"))
            }
        }
        // With a blank brandsafety id the loader's emission passes through unchanged; otherwise
        // the fetched keys are stored on adHolder and the holder is emitted once for each key
        // emission.
        return adRequest
                .flatMap {
                    val kruxId = ad.brandsafety
                    if (kruxId.isNullOrBlank()) {
                        Observable.just(it)
                    } else {
                        BrandSafetyService.fetchKeys(kruxId).doOnNext {
                            adHolder.brandSafetyKeys = it
                        }.map {
                            adHolder
                        }
                    }
                }
    }
}
