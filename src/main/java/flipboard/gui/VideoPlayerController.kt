/*
 * Drives an ExoPlayer inside a PlayerView for one video item, with a tap overlay and a loading
 * indicator stacked over it. A caller first calls bind with a URL and callbacks, and optionally
 * sets an IMA ads loader. Then setActive(true) builds the player and prepares the media, and
 * starts playback when autoplay is on. startPlayback and pausePlayback toggle playback, poll
 * progress and hold audio focus, and setActive(false) reports session totals and releases the
 * player. Player and ad listeners share the play-time, buffer-count, ad and content-pause fields,
 * and clear resets them for reuse with another item.
 */
package flipboard.gui

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.video.VideoSize
import flipboard.app.R
import core.util.ViewUtils
import flipboard.util.Logger
import flipboard.util.VideoPlaybackHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * When muted is true the volume is set to 0 and audio focus is never requested. A non-null
 * playerControlView stops the controller from pausing itself when playback ends.
 */
class VideoPlayerController(
    private val playerView: PlayerView,

    private val loadingView: View,

    private val clickOverlay: View? = null,

    private val muted: Boolean = true,

    private val playerControlView: PlayerControlView? = null
) {
    private val logger = Logger.getOrCreate("video")
    private var player: ExoPlayer? = null
    private var videoUri: Uri? = null
    private var callbacks: PlaybackCallbacks? = null
    /**
     * Holds the last value passed to setActive, so the player is only built or released when that
     * value changes.
     */
    private var attached = false
    /**
     * Set by startPlayback and cleared by pausePlayback, so a second pause with no start in
     * between returns early.
     */
    private var started = false
    private var videoWidth = 0
    private var videoHeight = 0
    private var progressSubscription: Disposable? = null
    private var adPlaying = false
    private var contentPaused = false
    private var imaAdsLoader: ImaAdsLoader? = null
    /**
     * Elapsed-realtime timestamp of the current stretch of content playback; 0 means no stretch is
     * being timed.
     */
    private var playStartedAt: Long = 0
    /**
     * Milliseconds of content playback summed from timed stretches; zeroed at session end and by
     * clear.
     */
    private var totalPlayTime: Long = 0
    /**
     * Counts play starts that happen within the first 500 ms of the video; only clear resets it.
     */
    private var bufferCount = 0
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

    /**
     * Width over height once a size is reported, so 1920x1080 gives about 1.78; 0 before any size
     * arrives.
     */
    val aspectRatio: Float
        get() = if (videoWidth > 0 && videoHeight > 0) videoWidth * 1f / videoHeight else 0f

    val currentPosition: Long
        get() = player?.currentPosition ?: C.TIME_UNSET

    /**
     * Starts as TIME_UNSET and is only changed through saveResumePosition; startPlayback seeks
     * here.
     */
    var resumePosition = C.TIME_UNSET
        private set

    val isAdPlaying: Boolean
        get() = adPlaying

    val duration: Long
        get() = if (player == null) C.TIME_UNSET else player!!.duration

    /**
     * The overlay and loading view stay hidden until bind shows the overlay; tapping the overlay
     * starts playback with a fade.
     */
    init {
        if (clickOverlay != null) {
            clickOverlay.visibility = View.GONE
        }
        loadingView.visibility = View.GONE
        if (clickOverlay != null) {
            clickOverlay.setOnClickListener {
                onOverlayClick(true)
            }
        }
    }

    /**
     * Gives the player, overlay and loading view the same measure specs, so the three layers share
     * one size; the host view must forward its own onMeasure here.
     */
    fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        playerView.measure(widthMeasureSpec, heightMeasureSpec)
        if (clickOverlay != null) {
            clickOverlay.measure(widthMeasureSpec, heightMeasureSpec)
        }
        loadingView.measure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun onOverlayClick(animateOverlay: Boolean) {
        startPlayback(animateOverlay)
    }

    /**
     * Does nothing if a player already exists. videoListener tracks the frame size and
     * playerListener handles state, play time and buffering, and then the media is prepared at
     * once.
     */
    private fun initializePlayer() {
        if (logger.isEnabled()) {
            Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[${hashCode()}] initialize player")
        }
        if (player == null) {
            val player = ExoPlayer.Builder(playerView.context).build()
            player.addListener(videoListener)
            player.addListener(playerListener)
            this.playerView.player = player
            playerControlView?.setPlayer(player)
            if (muted) {
                player.volume = 0f
            }
            this.player = player
            prepareMediaSource()
        }
    }

    /**
     * Needs both a player and a bound URI, or nothing is prepared. HLS is chosen when the URI path
     * contains "m3u8", as in /live/index.m3u8, and any other path plays as a progressive file.
     * With an ads loader, the loader gets the player first, and the content is then wrapped in an
     * AdsMediaSource that uses the same URI as the ad tag and the PlayerView to show ads.
     */
    private fun prepareMediaSource() {
        val player = this.player
        if (player != null && videoUri != null) {
            val context = playerView.context
            val userAgent = ViewUtils.getUserAgentInfo(context).first
            val dataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent(userAgent)
            val mediaSource: MediaSource =
                if (videoUri?.path?.contains("m3u8") == true) {
                    val hlsMediaSourceFactory = HlsMediaSource.Factory(dataSourceFactory)
                    hlsMediaSourceFactory.setAllowChunklessPreparation(true)
                    hlsMediaSourceFactory.createMediaSource(MediaItem.fromUri(videoUri!!))
                } else {
                    val progressiveMediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
                    progressiveMediaSourceFactory.createMediaSource(MediaItem.fromUri(videoUri!!))
                }
            if (imaAdsLoader != null) {
                imaAdsLoader!!.setPlayer(player)
                player.prepare(AdsMediaSource(mediaSource, DataSpec(videoUri!!), videoUri!!, DefaultMediaSourceFactory(dataSourceFactory), imaAdsLoader!!, playerView))
            } else {
                player.prepare(mediaSource)
            }
        }
    }

    /**
     * The view and ads loader are detached before release, and the field is nulled so the next
     * activation builds a fresh player.
     */
    private fun releasePlayer() {
        if (logger.isEnabled()) {
            Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[${hashCode()}] release player")
        }

        playerView.player = null

        imaAdsLoader?.setPlayer(null)

        player?.release()
        player = null
    }

    /**
     * Marks playback as started so a later pausePlayback takes effect. The fade's end action
     * restores full alpha so the overlay is opaque when it is shown again.
     */
    private fun startPlayback(animateOverlay: Boolean) {
        started = true
        val overlay = clickOverlay
        if (animateOverlay && overlay != null) {
            overlay.animate().alpha(0f).withEndAction {
                overlay.visibility = View.GONE
                overlay.alpha = 1f
            }
        } else if (overlay != null) {
            overlay.visibility = View.GONE
        }

        if (logger.isEnabled()) {
            Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[${hashCode()}] start video at: $resumePosition")
        }

        player?.seekTo(resumePosition)
        player?.playWhenReady = true

        // Every 400 ms on the main thread, with ticks dropped under backpressure, progress is
        // reported unless an ad has paused content. For example, position 30000 of duration 120000
        // gives 25%, and values outside 0 to 100 are not sent.
        progressSubscription = Flowable.interval(400, TimeUnit.MILLISECONDS)
                .onBackpressureDrop().observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (!contentPaused) {
                        val duration = duration
                        if (duration > 0) {
                            val percent = currentPosition * 100f / duration
                            if (percent in (0f..100f)) {
                                callbacks?.onProgress(percent, duration)
                            }
                        }
                    }
                })

        // Focus is only requested when sound is on; the listener is kept so pausePlayback can
        // abandon that same request.
        if (!muted) {
            val context = playerView.context
            if (context != null) {
                val audioService = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val listener: AudioManager.OnAudioFocusChangeListener = NoOpAudioFocusListener
                audioFocusListener = listener
                audioService.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
        }
    }

    /**
     * Shows the overlay again so a tap restarts playback. With pausePlayer false, playWhenReady is
     * left alone, which happens at playback end when an overlay exists.
     */
    fun pausePlayback(pausePlayer: Boolean = true) {
        if (!started) {
            return
        }
        started = false
        clickOverlay?.visibility = View.VISIBLE

        saveResumePosition(currentPosition)
        if (logger.isEnabled()) {
            Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[${hashCode()}] pause video, current playback position: $resumePosition")
        }

        if (pausePlayer) {
            player?.playWhenReady = false
        }
        progressSubscription?.dispose()
        progressSubscription = null

        if (!muted) {
            (playerView.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let {
                audioFocusListener?.let { listener ->
                    it.abandonAudioFocus(listener)
                }
            }
        }
    }

    /**
     * A resume point within 500 ms of the end, or with unknown duration, becomes 0 so the next
     * start is from the beginning. With duration 60000, position 59800 gives 0 and position 30000
     * stays 30000.
     */
    fun saveResumePosition(position: Long) {
        val duration = player?.duration ?: C.TIME_UNSET
        resumePosition = if (duration == C.TIME_UNSET || duration - position < 500) 0L else position
    }

    fun setAdPlaying(adPlaying: Boolean) {
        this.adPlaying = adPlaying
    }

    fun setActive(active: Boolean) {
        // The player is made on activation; it starts by itself only when autoplay is on, else a
        // tap on the overlay starts it.
        if (!attached && active) {
            initializePlayer()
            if (VideoPlaybackHelper.isAutoplayEnabled) startPlayback(false)
        } else if (attached && !active) {
            // Pausing first saves the resume point and stops polling before the totals are
            // reported and the player is released.
            pausePlayback()
            if (logger.isEnabled()) {
                Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[${hashCode()}] session end, total play time: $totalPlayTime ms")
            }
            callbacks?.onSessionEnd(totalPlayTime, bufferCount)
            totalPlayTime = 0
            releasePlayer()
        }
        // Assigned last, so the checks above compare against the previous state.
        attached = active
    }

    /**
     * CENTER_CROP maps to zoom, and every other scale type maps to fit.
     */
    fun setScaleType(scaleType: ImageView.ScaleType) {
        playerView.resizeMode = if (scaleType == ImageView.ScaleType.CENTER_CROP) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    /**
     * Only stores the URI and callbacks; the player picks them up at the next activation.
     */
    fun bind(videoUrl: String, callbacks: PlaybackCallbacks) {
        if (logger.isEnabled()) {
            Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[${hashCode()}] bind: $videoUrl")
        }
        playerView.visibility = View.VISIBLE
        clickOverlay?.visibility = View.VISIBLE
        videoUri = Uri.parse(videoUrl)
        this.callbacks = callbacks
    }

    /**
     * The loader is only read in prepareMediaSource, so it must be set before setActive(true) to
     * have any effect.
     */
    fun setImaAdsLoader(imaAdsLoader: ImaAdsLoader) {
        this.imaAdsLoader = imaAdsLoader
    }

    /**
     * Resets per-item state and hides the views but keeps any existing player. With no player,
     * saveResumePosition sets the resume point to 0.
     */
    fun clear() {
        if (logger.isEnabled()) {
            Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[${hashCode()}] clear")
        }
        playerView.visibility = View.GONE
        clickOverlay?.visibility = View.GONE
        loadingView.visibility = View.GONE
        videoUri = null
        callbacks = null
        playStartedAt = 0
        totalPlayTime = 0
        bufferCount = 0
        saveResumePosition(C.TIME_UNSET)
        adPlaying = false
        contentPaused = false
    }

    /**
     * onAdEvent has an empty default body, so implementers need not handle ad events.
     */
    interface PlaybackCallbacks {
        fun onIsPlayingChanged(isPlaying: Boolean)
        fun onProgress(percentage: Float, durationMs: Long)
        fun onBufferingComplete()
        fun onSessionEnd(totalPlayTime: Long, bufferCount: Int)
        fun onAdEvent(event: AdEvent, contentPaused: Boolean) {
        }
    }

    /**
     * adPlaying is only ever OR-ed with STARTED, so once set it stays true until clear. A content
     * pause closes the current timed stretch, and a content resume opens a new one.
     */
    val adEventListener = object : AdEvent.AdEventListener {
        override fun onAdEvent(event: AdEvent) {
            setAdPlaying(adPlaying || event.type == AdEvent.AdEventType.STARTED)
            if (event.type == AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED) {
                // This event indicates that content should be paused.
                contentPaused = true
                if (playStartedAt != 0L) {
                    totalPlayTime += SystemClock.elapsedRealtime() - playStartedAt
                }
                playStartedAt = 0
            } else if (event.type == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) {
                // This event indicates that the ad has finished and the content should be
                // resumed.
                contentPaused = false
                playStartedAt = SystemClock.elapsedRealtime()
            }
            callbacks?.onAdEvent(event, contentPaused)
        }
    }

    private val playerListener = object : Player.Listener {
        // After each state change, onBufferingComplete fires whenever the buffer is full, so it
        // can fire more than once per session.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_ENDED -> {
                    if (logger.isEnabled()) {
                        Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[${this@VideoPlayerController.hashCode()}] playback ended")
                    }
                    callbacks?.onProgress(100f, duration)
                    if (playerControlView == null) {
                        // The player is told to stop only when there is no overlay; with an
                        // overlay, the overlay is shown for a replay.
                        pausePlayback(clickOverlay == null)
                    }
                }
                Player.STATE_BUFFERING -> {
                    loadingView.visibility = View.VISIBLE
                }
                Player.STATE_READY -> {
                    loadingView.visibility = View.GONE
                }
            }
            if (player != null && player!!.bufferedPercentage == 100) {
                if (logger.isEnabled()) {
                    Log.d(if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "[${this@VideoPlayerController.hashCode()}] buffering complete")
                }
                callbacks?.onBufferingComplete()
            }
        }

        // A play start during content opens a timed stretch, and one within 500 ms of the start
        // also counts toward bufferCount. A stop adds the open stretch to totalPlayTime and marks
        // it closed.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                if (!contentPaused) {
                    if (currentPosition <= 500) ++bufferCount
                    playStartedAt = SystemClock.elapsedRealtime()
                }
            } else {
                if (playStartedAt != 0L) {
                    totalPlayTime += SystemClock.elapsedRealtime() - playStartedAt
                }
                playStartedAt = 0
            }
            callbacks?.onIsPlayingChanged(isPlaying)
        }
    }

    /**
     * Records the frame size that aspectRatio is computed from.
     */
    private val videoListener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            videoWidth = videoSize.width
            videoHeight = videoSize.height
        }
    }

    /**
     * Ignores every focus change; it exists only so a listener can be passed to requestAudioFocus
     * and abandonAudioFocus.
     */
    private object NoOpAudioFocusListener : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {}
    }

    companion object {

        /**
         * Inflates the player layout into the parent and wires its views, keeping the defaults of
         * muted audio and no control view.
         */
        fun create(parentFrameLayout: FrameLayout): VideoPlayerController {
            LayoutInflater.from(parentFrameLayout.context).inflate(R.layout.video_cell_player_layout, parentFrameLayout)
            val playerView: PlayerView = parentFrameLayout.findViewById(R.id.video_player_view)
            val clickOverlay = parentFrameLayout.findViewById<View>(R.id.video_cell_exo_click_overlay)
            val loadingView = parentFrameLayout.findViewById<View>(R.id.video_loading_indicator)
            return VideoPlayerController(
                    playerView,
                    loadingView,
                    clickOverlay
            )
        }
    }
}
