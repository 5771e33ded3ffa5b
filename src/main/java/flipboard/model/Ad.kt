/*
 * Data types for ads: Ad, with flags derived from sub_type and its item; the ad server's answer
 * listing ads; a section's ad hints with their units; and an ad size.
 */
package flipboard.model

/** An ad from the ad server: its kind, the item that shows it and its bid data. */
class Ad {
    val ad_type: String? = null
    val sub_type: String? = null
    /**
     * Never null: it defaults to an empty FeedItem.
     */
    val item = FeedItem()
    val flcpm: String? = null
    val flint_bidder: String? = null
    val flint_ad_id: String? = null
    /** The id under which the ad's brand-safety keys are fetched. */
    val brandsafety: String? = null
    val metricValues: MetricValues? = null
    var position = 0
    var impressionReason: String? = null
    var loadingTime = 0L

    val isVast get() = sub_type == "vast"
    val isFacebookAd get() = sub_type == "facebook"
    /**
     * True for Facebook by sub_type, or for any of three item kinds.
     */
    val isThirdPartyNetworkAd get() = isFacebookAd || item.isDfpRedirect || item.isNativeAdx || item.isMraidAdx
    /**
     * Only ad_type is checked; a null ad_type makes the ad invalid.
     */
    val isValid get() = ad_type != null

    /** The tracking URLs of an ad. */
    class MetricValues {
        val tap_to_expand: String? = null
    }
}

/** The ad server's answer. */
class FlintObject {
    val ads: List<Ad> = emptyList()
}

/** What a section tells about the ads it may show. */
class AdHints {
    val units: List<AdUnit>? = null
}

/** An ad-manager unit and its targeting key-values. */
class AdUnit {
    val unit_id: String? = null
    val kvs: Map<String, Any>? = null
}

/** An ad size in dp. */
class DfpAdSize(val width: Int, val height: Int)
