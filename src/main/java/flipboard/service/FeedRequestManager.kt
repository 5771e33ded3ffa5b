package flipboard.service

import flipboard.model.FlintObject
import io.reactivex.rxjava3.core.Observable

/** Requests that go with a section's feed: the ads the ad server has for it. */
object FeedRequestManager {
    /** Only the section, the page index and the ad source reach the server; the other values narrow feed ads, not pre-rolls. */
    fun queryAds(sectionId: String, pageKey: String?, lastAdId: String?, pageIndex: Int, impressionValue: String?, impressionEvent: String?,
            impressionId: String?, itemIds: String?, topics: String?, keywords: String?, refreshType: String?, isFirstPage: Boolean,
            isVideo: Boolean, adSource: String? = null): Observable<FlintObject> =
        FlipboardManager.instance.flapClient.api.queryAds(sectionId, pageIndex, adSource)
}
