package flipboard.service

import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request

/** Ad tracking and the loaded ads it follows: taps and clicks are reported by calling the ad's tracking URLs. */
object AdTracker {
    private val client by lazy { OkHttpClient() }

    fun sendTrackingUrl(url: String, ad: Ad?, isTap: Boolean, isImpression: Boolean) = get(listOf(url))

    fun trackClick(clickValue: String, clickTrackingUrls: List<String>?, ad: Ad?, isImpression: Boolean) =
        get(listOf(clickValue) + clickTrackingUrls.orEmpty())

    private fun get(urls: List<String>) {
        urls.filter { it.startsWith("http") }.forEach { url ->
            Completable.fromAction { client.newCall(Request.Builder().url(url).build()).execute().close() }
                .subscribeOn(Schedulers.io()).subscribe({}, {})
        }
    }

    /** A loaded ad and the brand-safety keys fetched for it. */
    class AdHolder(val ad: Ad) {
        var brandSafetyKeys: BrandSafetyKeys? = null
    }
}
