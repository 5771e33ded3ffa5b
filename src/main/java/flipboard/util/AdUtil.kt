/*
 * Reads a section's ad unit and answers the feed's ad requests. Every request method returns the
 * same failing Observable from noFill, so callers always take their error path. Size selection
 * still filters the standard list, and the VAST playback time is still saved to settings.
 */
package flipboard.util

import android.os.Bundle
import flipboard.model.Ad
import flipboard.model.AdHints
import flipboard.model.AdUnit
import flipboard.model.DfpAdSize
import flipboard.service.AdTracker.AdHolder
import flipboard.service.SettingsPreferences
import io.reactivex.rxjava3.core.Observable
import lib.layout.AdSizeProvider

/** Ad settings of a section, and the feed's ad requests (the ad networks are not reachable here, so none fills). */
object AdUtil {
    /**
     * The standard sizes checked against a slot; filtering keeps their order in the result.
     */
    private val standardSizes = listOf(DfpAdSize(300, 250), DfpAdSize(320, 50), DfpAdSize(728, 90), DfpAdSize(300, 600))

    /** The ad-manager unit that the section's ad hints name first. */
    fun getAdUnit(adHints: AdHints): AdUnit? = adHints.units?.firstOrNull()

    /**
     * Keeps the sizes that fit the slot in both width and height. For example, a 320x300 slot gets
     * 300x250 and 320x50, while a slot narrower than 300 gets an empty list.
     */
    fun dfpSizes(width: Int, height: Int, provider: AdSizeProvider, brandSafety: Boolean) =
        standardSizes.filter { it.width <= width && it.height <= height }

    /**
     * Never requests anything and always fails through noFill.
     */
    fun requestNative(holder: AdHolder, brandSafety: Boolean, sizes: List<DfpAdSize>) = noFill(holder)

    fun requestNativeAdx(holder: AdHolder, brandSafety: Boolean, width: Int, height: Int, contentUrl: String?,
                         keyValues: Map<String, Any>, isVideo: Boolean, flintAd: Ad?) = noFill(holder)

    fun requestDfp(holder: AdHolder, brandSafety: Boolean, width: Int, height: Int, sizes: List<DfpAdSize>,
                   keyValues: Map<String, Any>, extras: Bundle?, flintAd: Ad?, dfpRequested: Boolean) = noFill(holder)

    /**
     * Emits one empty map and completes, so a caller that merges these key values adds nothing.
     */
    fun requestTamKeyValues(): Observable<Map<String, Any>> = Observable.just(emptyMap())

    /**
     * Stores the current time in milliseconds under last_vast_ad_watched_time; apply() writes it
     * asynchronously.
     */
    fun recordVastPlayback(holder: AdHolder) =
        SettingsPreferences.settingsPrefs.edit().putLong("last_vast_ad_watched_time", System.currentTimeMillis()).apply()

    /**
     * Errors instead of emitting, and the message names the ad's type so log lines show which kind
     * went unfilled.
     */
    private fun noFill(holder: AdHolder): Observable<AdHolder> =
        Observable.error(IllegalStateException("No fill for ${holder.ad.ad_type} ad"))
}
