// Stand-in for ExoPlayer's IMA extension (com.google.android.exoplayer:extension-ima), which is not served here:
// only the members this app calls. It requests no ads: each start reports an ad playback state without ad groups,
// so the content plays alone.
package com.google.android.exoplayer2.ext.ima

import android.content.Context
import android.net.Uri
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ads.AdPlaybackState
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.IOException

/** [adTagUri] is the ad tag it was built for. */
class ImaAdsLoader private constructor(val adTagUri: Uri) : AdsLoader {
    private var player: Player? = null

    /**
     * Ignores the SDK settings and the ad event listener, so the app never gets an AdEvent; the
     * IMA extension passes both on to the IMA SDK.
     */
    class Builder(context: Context) {
        fun setImaSdkSettings(imaSdkSettings: ImaSdkSettings) = this
        fun setAdEventListener(adEventListener: AdEvent.AdEventListener) = this
        fun buildForAdTag(adTagUri: Uri) = ImaAdsLoader(adTagUri)
    }

    override fun setPlayer(player: Player?) {
        this.player = player
    }

    override fun release() {
        player = null
    }

    override fun setSupportedContentTypes(vararg contentTypes: Int) {}

    override fun start(adsMediaSource: AdsMediaSource, adTagDataSpec: DataSpec, adsId: Any, adViewProvider: AdViewProvider, eventListener: AdsLoader.EventListener) {
        checkNotNull(player) { "Set player using adsLoader.setPlayer before preparing the player." }
        eventListener.onAdPlaybackState(AdPlaybackState(adsId))
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {}

    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int) {}

    override fun handlePrepareError(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int, exception: IOException) {}
}
