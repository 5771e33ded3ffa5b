/*
 * Builds an IMA ads loader for preroll video ads from the configured ad tag URL. createAdsLoader
 * asks buildPrerollTagUri for the tag. That method merges the tag's existing cust_params with
 * targeting values from CustomTargetingKeys, fills a placeholder description_url, and adds privacy
 * parameters from the CCPA and GDPR consent managers. When no tag URI can be built, no loader is
 * made and the caller gets null. The config is read through getConfigSetting on each call.
 */
package flipboard.util

import android.app.Activity
import android.net.Uri
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import common.util.normalizeValue
import flipboard.app.CcpaConsentManager
import flipboard.app.GdprConsentManager
import flipboard.service.SettingsPreferences
import flipboard.service.getConfigSetting
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

object ImaAdTagBuilder {

    private val logger = Logger.getOrCreate("ima_video_helper")

    /**
     * The IMA SDK gets the device's default language, and the ad event listener is attached only
     * when one is given.
     */
    fun createAdsLoader(activity: Activity, descriptionUrl: String?, customTargetingKeys: CustomTargetingKeys?, adEventListener: AdEvent.AdEventListener?): ImaAdsLoader? {
        buildPrerollTagUri(descriptionUrl, customTargetingKeys)?.let { prerollTagUri ->
            val sdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings().apply {
                language = Locale.getDefault().language
            }

            val builder = ImaAdsLoader.Builder(activity).apply {
                setImaSdkSettings(sdkSettings)
                adEventListener?.let { setAdEventListener(it) }
            }
            return builder.buildForAdTag(prerollTagUri)
        }
        return null
    }

    private fun buildPrerollTagUri(descriptionUrl: String?, customTargetingKeys: CustomTargetingKeys?): Uri? {
        logger.debug("Preroll video tag [before]: ${getConfigSetting().prerollVideoAdTag}")

        // Yields null when the configured tag is not an HTTP or HTTPS URL, so createAdsLoader
        // then returns no loader.
        return getConfigSetting().prerollVideoAdTag.toHttpUrlOrNull()?.let { url ->
            val urlBuilder = url.newBuilder()

            // A keyed map, so a later value replaces an earlier one with the same key; a targeting
            // key therefore overrides the same key from the configured tag.
            val queryParams = mutableMapOf<String, String>()

            // Keep the custom params already present in the configured tag
            val existingQueryParams = normalizeValue(url.queryParameter("cust_params"))
            if (existingQueryParams != null) {
                // Each pair is split on '=': for cust_params "a=1&b=2", a maps to 1 and b maps to
                // 2.
                existingQueryParams.split("&").forEach { paramValue ->
                    val parts = paramValue.split("=")
                    queryParams[parts[0]] = parts[1]
                }
            }

           // Each field is added only when it is not null; a null customTargetingKeys adds
           // nothing, not even promotion.
           customTargetingKeys?.let {
                it.publisherId?.let { publisherId ->
                    queryParams["publisher_id"] = publisherId
                }
                // The duration in seconds is replaced by a size bucket; for example 200 seconds
                // sends m.
                it.videoDuration?.let { videoDuration ->
                    queryParams["video_duration"] = getVideoDurationBucket(videoDuration)
                }
                it.sectionId?.let { sectionId ->
                    queryParams["section_id"] = sectionId
                }
                it.flcpm?.let { flCpmValue ->
                    queryParams["FLCPM"] = flCpmValue
                }
                it.flint_bidder?.let { bidder ->
                    queryParams["flint_bidder"] = bidder
                }
                it.flint_ad_id?.let { flintAdId ->
                    queryParams["flint_ad_id"] = flintAdId
                }
                it.vastCdnKey?.let { key ->
                    queryParams["vastCDNKey"] = key
                }
                it.topics?.let { topics ->
                    queryParams["topics"] = topics.joinToString(",")
                }
                val promotionKey = if ("play-store" == "galaxy-store") {
                    "galaxystore"
                } else {
                    // The stored install promotion id, if there is one, is sent as promotion.
                    SettingsPreferences.noBackupPrefs.getString("install_promotion_id", null)
                }
                promotionKey?.let { queryParams["promotion"] = it }
            }
            // Pairs are joined without encoding here; setQueryParameter then encodes the whole
            // string as one cust_params value, replacing the original one.
            val paramsString = queryParams.entries.joinToString("&") {
                "${it.key}=${it.value}"
            }
            urlBuilder.setQueryParameter("cust_params", paramsString)

            val descriptionUrlParam = url.queryParameter("description_url")
            // description_url is replaced only when the configured tag holds the literal
            // [placeholder]; with a null descriptionUrl the placeholder stays.
            if (descriptionUrlParam == "[placeholder]") {
                urlBuilder.setQueryParameter("description_url", descriptionUrl ?: descriptionUrlParam)
            }

            val usPrivacyString = CcpaConsentManager.usPrivacyString
            // us_privacy carries the CCPA string and is set only when the manager has one.
            if (usPrivacyString != null) {
                urlBuilder.setQueryParameter("us_privacy", usPrivacyString)
            }

            val gdprConsentString: String? = GdprConsentManager.gdprConsentString
            // Any non-blank GDPR consent string sets npa=1.
            if (!gdprConsentString.isNullOrBlank()) {
                urlBuilder.setQueryParameter("npa", "1")
            }

            val encodedUri = urlBuilder.toString().also {
                logger.debug("Preroll video tag [after] : $it")
            }
            Uri.parse(encodedUri)
        }
    }

    /**
     * The buckets are inclusive ranges in seconds; negative values and values of 1200 or more fall
     * to lf.
     */
    private fun getVideoDurationBucket(durationInSeconds: Long): String = when (durationInSeconds) {
        in 0..60L -> "xs"
        in 61..180L -> "s"
        in 181..420L -> "m"
        in 421..720L -> "l"
        in 721..1199L -> "xl"
        else -> "lf"
    }

    /**
     * Optional targeting values for the ad request; null fields are left out of cust_params.
     */
    data class CustomTargetingKeys(
            val publisherId: String?,
            val videoDuration: Long?,
            val sectionId: String?,
            val topics: List<String>?,
            val flcpm : String? = null,
            val flint_bidder : String? = null,
            val flint_ad_id : String? = null,
            val vastCdnKey : String? = null
    )
}
