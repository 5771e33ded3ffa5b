// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which is not served here: only
// the members this app calls. There is no YouTube player service here, so the player fragment reports its
// initialization as failed and no player is ever handed out.
package com.google.android.youtube.player

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

interface YouTubePlayer {
    fun addFullscreenControlFlag(controlFlag: Int)
    fun setOnFullscreenListener(listener: OnFullscreenListener)
    fun setPlaybackEventListener(listener: PlaybackEventListener)
    fun loadVideo(videoId: String)
    fun isPlaying(): Boolean
    fun pause()
    fun release()

    interface Provider {
        fun initialize(developerKey: String, listener: OnInitializedListener)
    }

    interface OnInitializedListener {
        fun onInitializationSuccess(provider: Provider, player: YouTubePlayer, wasRestored: Boolean)
        fun onInitializationFailure(provider: Provider, result: YouTubeInitializationResult)
    }

    interface OnFullscreenListener {
        fun onFullscreen(isFullscreen: Boolean)
    }

    interface PlaybackEventListener {
        fun onPlaying()
        fun onPaused()
        fun onStopped()
        fun onBuffering(isBuffering: Boolean)
        fun onSeekTo(newPositionMillis: Int)
    }
}

enum class YouTubeInitializationResult {
    SERVICE_MISSING;

    /**
     * Always false; the YouTube API counts SERVICE_MISSING as a user-recoverable error.
     */
    fun isUserRecoverableError() = false

    /**
     * A bare OK dialog naming the enum value, with requestCode unused; the API's dialog offers to
     * get the YouTube app instead.
     */
    fun getErrorDialog(activity: Activity, requestCode: Int): Dialog =
            AlertDialog.Builder(activity).setMessage(name).setPositiveButton(android.R.string.ok, null).create()
}

/** A blank player area: each initialize() is answered with [YouTubeInitializationResult.SERVICE_MISSING] once the fragment is added. */
class YouTubePlayerSupportFragment : Fragment(), YouTubePlayer.Provider {
    private var listener: YouTubePlayer.OnInitializedListener? = null

    override fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
        this.listener = listener
        if (isAdded) reportUnavailable()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            View(inflater.context).apply { setBackgroundColor(Color.BLACK) }

    override fun onStart() {
        super.onStart()
        reportUnavailable()
    }

    private fun reportUnavailable() {
        listener?.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING)
        listener = null
    }
}
