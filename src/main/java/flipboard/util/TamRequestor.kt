/*
 * Runs one Amazon TAM request for a single 300x250 slot and emits its custom targeting parameters
 * as a map, then completes. The slot id is picked by device idiom, tablet or otherwise, and a US
 * privacy string is attached as custom targeting when one is available. The SDK reports back
 * through a callback that holds the emitter, so the emission happens asynchronously after loadAd
 * returns. A failed request is not passed on as an error: subscribers get an empty map, so a
 * chained request can still go ahead with only its own targeting values.
 */
package flipboard.util

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import flipboard.app.CcpaConsentManager
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe

// trigger amazon aps tam ad slots request
private object TamRequestor : ObservableOnSubscribe<Map<String, Any>> {
    /**
     * Each subscription starts a new request; nothing is cached between subscribers.
     */
    override fun subscribe(emitter: ObservableEmitter<Map<String, Any>>) {
        val request = DTBAdRequest()
        CcpaConsentManager.usPrivacyString?.apply { request.putCustomTarget("us_privacy", this) }
        request.setSizes(DTBAdSize(300, 250, if (FlipboardManager.instance.deviceIdiom() == "tablet") "YOUR_TAM_TABLET_SLOT_UUID" else "YOUR_TAM_PHONE_SLOT_UUID"))
        request.loadAd(TamAdCallback(emitter))
    }

    /**
     * Exactly one of the two callbacks emits a single map followed by completion.
     */
    private class TamAdCallback(private val emitter: ObservableEmitter<Map<String, Any>>) : DTBAdCallback {
        override fun onFailure(adError: AdError) {
            AdTracker.logger.apply { debug("Amazon TAM request failed, error: ${adError.message}") }
            // Emitting an empty map instead of calling onError keeps downstream flatMap chains
            // alive when TAM has no bid.
            emitter.onNext(emptyMap())
            emitter.onComplete()
        }

        override fun onSuccess(adResponse: DTBAdResponse) {
            val customParams = adResponse.defaultDisplayAdsRequestCustomParams
            AdTracker.logger.apply { debug("Amazon TAM request loaded, custom parameters: ${customParams.entries.joinToString { "${it.key}=${it.value}" }}") }
            emitter.onNext(customParams)
            emitter.onComplete()
        }
    }
}
