// Stand-in for Amazon Publisher Services (com.amazon.device.ads), which is not served here: only the members this
// app calls. There is no ad service here, so every request fails through its callback.
package com.amazon.device.ads

class DTBAdSize(width: Int, height: Int, slotUUID: String)

class DTBAdRequest {
    fun putCustomTarget(key: String, value: String) {}

    fun setSizes(vararg sizes: DTBAdSize) {}

    /**
     * Fails before returning, on the caller's thread; the APS SDK answers asynchronously.
     */
    fun loadAd(callback: DTBAdCallback) = callback.onFailure(AdError("No ad service available"))
}

interface DTBAdCallback {
    fun onFailure(adError: AdError)
    fun onSuccess(adResponse: DTBAdResponse)
}

class AdError internal constructor(val message: String)

abstract class DTBAdResponse {
    abstract val defaultDisplayAdsRequestCustomParams: Map<String, List<String>>
}
