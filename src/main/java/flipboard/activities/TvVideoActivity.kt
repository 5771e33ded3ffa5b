/*
 * Shows one video full screen with its controls and, when the item's section is found, a
 * related-video feed in the container below. start() packs extras that applyIntent reads back into
 * section, feed item and usage fields. onCreate builds the VideoPlayerController, wires the
 * control view's navigation and fullscreen callbacks, and ends in playVideo, which binds the URL
 * and may hold playback until a preroll ad load finishes. fullscreenRequested, the two orientation
 * locks and the orientation listener together decide which constraint set is shown and when user
 * rotation is handed back. onNewIntent reports usage for the old item, resets per-item state and
 * plays the new one.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.app.R
import flipboard.gui.FLBusyView
import flipboard.gui.TvPlayerControlView
import flipboard.gui.VideoPlayerController
import flipboard.gui.bind
import flipboard.gui.section.ItemViewDurationEvent
import flipboard.gui.section.SectionEvents
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.PrerollVideoAds
import flipboard.service.Section
import flipboard.service.FeedItemUtil
import flipboard.toolbox.ColorFilterUtil
import core.util.ViewUtils
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.ItemActions
import flipboard.util.Logger
import flipboard.util.ThanksManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlin.math.absoluteValue

class TvVideoActivity : FlipboardActivity() {
    private val logger = Logger.getOrCreate("tv_video_activity")

    private val loadingView: FLBusyView by bind(R.id.tv_video_loading_view)
    private val playerView: PlayerView by bind(R.id.tv_video_player_view)
    private val playerControlView: TvPlayerControlView by bind(R.id.tv_video_player_controller)

    private val titleViewFullscreen: TextView by bind(R.id.tv_video_title_fullscreen)
    private val backButton: View by bind(R.id.tv_video_back_tap_area)
    private val backTitleGroup: Group by bind(R.id.tv_video_back_group)

    private val feedContainer: ViewGroup by bind(R.id.feed_container)
    private var videoModuleView: VideoModuleView? = null

    companion object {
        /**
         * Null sectionId, shareItem or startMethod are left out, so applyIntent reads them back as
         * null. Deep links add FLAG_ACTIVITY_SINGLE_TOP so an instance already on top gets
         * onNewIntent instead of being stacked again.
         */
        fun start(context: Context, videoUrl: String, navFrom: String, sectionId: String?, shareItem: String?, isFromDeepLink: Boolean, startMethod: String?) {
            val intent = Intent(context, TvVideoActivity::class.java)
            intent.putExtra("video_url", videoUrl)
            sectionId?.apply { intent.putExtra("extra_section_id", sectionId) }
            shareItem?.apply { intent.putExtra("feed_item_id", shareItem) }
            intent.putExtra("flipboard_nav_from", navFrom)

            if (isFromDeepLink) {
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }

            if (startMethod != null) {
                intent.putExtra("start_method", startMethod)
            }
            context.startActivity(intent)
        }
    }

    private lateinit var videoUrl: String
    private var sectionId: String? = null
    private var section: Section? = null
    private var feedItem: FeedItem? = null
    private lateinit var navFrom: String

    private var startMethod: String? = null
    private lateinit var videoComponent: VideoPlayerController

    /**
     * Last percentage seen by onProgress; reaching 100 sets isCompleted, which makes
     * getCurrentPosition report the full duration.
     */
    private var progress = 0.0f
    private var isCompleted = false
    /**
     * Set when enterFullscreen or exitFullscreen forces an orientation. The orientation listener
     * clears a lock on the first reading at that orientation, and a later matching reading
     * restores SCREEN_ORIENTATION_USER.
     */
    private var portraitLocked = false
    private var landscapeLocked = false

    /**
     * Starts at 0, which no real portrait or landscape configuration has, so the first reported
     * orientation always re-applies the layout.
     */
    private var lastOrientation: Int = 0
    private var orientationListener: OrientationEventListener? = null

    private var fullscreenRequested: Boolean = false
    /**
     * Passed to UsageHelper.markAsRead on progress; session end reports the highest set index, or
     * -1 if none is set. Replaced with a fresh array for each new item.
     */
    private var viewedFlags = BooleanArray(5)

    private var playbackStarted: Boolean = false

    /**
     * True while a preroll ad load is outstanding; onResume then skips activating playback and
     * releaseAds activates it instead.
     */
    private var adPending = false
    private var adsLoader: com.google.android.exoplayer2.ext.ima.ImaAdsLoader? = null

    private val videoListener = object : VideoPlayerController.PlaybackCallbacks {
        // Acts only on changed values, so repeated ticks at the same percentage don't re-mark the
        // item read.
        override fun onProgress(newProgress: Float, currentPosition: Long) {
            if (progress != newProgress) {
                progress = newProgress
                if (progress == 100.0f) {
                    isCompleted = true
                    playerControlView.show()
                }
                feedItem?.let { UsageHelper.markAsRead(it, section, newProgress.toInt(), viewedFlags, navFrom) }
            }
        }

        // The screen is kept on only while playback is running.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                isCompleted = false
                playerControlView.updateTimeout()
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        override fun onSessionEnd(totalTime: Long, stutteringInterval: Int) {
            logger.debug("Video total play time $totalTime ms")
            feedItem?.let {
                UsageHelper.reportVideoCompletionEvent(it, section, totalTime, viewedFlags.lastIndexOf(true), stutteringInterval,
                        startMethod, playbackStarted, videoComponent.isAdPlaying, navFrom)
            }
        }

        override fun onAdEvent(adEvent: AdEvent, leaveLastFrameVisible: Boolean) {
            PrerollVideoAds.onAdEvent(adEvent, leaveLastFrameVisible)
        }

        override fun onBufferingComplete() {
        }
    }

    /**
     * section and feedItem are cleared first so a new intent with no or unknown section does not
     * keep the previous item. If the section is not among the user's sections, both stay null,
     * which turns off navigation, preroll ads and the related feed.
     */
    private fun applyIntent(intent: Intent) {
        videoUrl = intent.getStringExtra("video_url")
        sectionId = intent.getStringExtra("extra_section_id")
        section = null
        feedItem = null
        sectionId?.let {
            val section = FlipboardManager.instance.user.findSectionById(it) ?: return@let
            feedItem = FeedItemUtil.resolve(section.findItemAnywhere(intent.getStringExtra("feed_item_id")))
            this.section = section
        }
        navFrom = intent.getStringExtra("flipboard_nav_from")
        startMethod = intent.getStringExtra("start_method")
        feedItem?.also {
            UsageHelper.reportItemOpened(it, section, navFrom, null, null)
            titleViewFullscreen.text = it.strippedTitle
        }
    }

    private fun canToggleFullscreen(): Boolean {
        // Fullscreen layout is used in landscape, or in portrait when a portrait-shaped video has
        // gone through enterFullscreen() since the last orientation change.
        return !isPortraitRotation() || (isPortraitVideo() && fullscreenRequested)
    }

    /**
     * Both normal and reverse portrait count.
     */
    private fun isPortraitRotation(): Boolean {
        val orientation = ViewUtils.getScreenOrientation(this)
        return orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * A ratio strictly between 0 and 1 counts as portrait: 0.5625 does, 1.78 does not, and 0
     * (ratio not yet known) does not.
     */
    private fun isPortraitVideo(): Boolean {
        return videoComponent.aspectRatio > 0.0 && videoComponent.aspectRatio < 1.0
    }

    /**
     * Adds the time since timeSpentStart to the section's stored total when a timer is running,
     * then posts the total on the section event bus.
     */
    private fun reportSectionTime() {
        section?.run {
            var timeSpent = timeSpent
            if (timeSpentStart > 0) {
                timeSpent += System.currentTimeMillis() - timeSpentStart;
            }
            SectionEvents.bus.post(ItemViewDurationEvent(remoteId, timeSpent))
        }
    }

    /**
     * Hands any loaded IMA loader to the controller. If an ad load was pending, playback starts
     * only when the activity is resumed; clearing adPending lets a later onResume start it
     * otherwise.
     */
    private fun releaseAds() {
        adsLoader?.also { videoComponent.setImaAdsLoader(it) }
        if (adPending) {
            videoComponent.setActive(resumed)
            adPending = false
        }
    }

    /**
     * The URL is bound first, then a preroll is requested only with a section remote id, a feed
     * item and adPreRollOk. Results are observed on the main thread because releaseAds drives the
     * player; releaseAds runs after an ad loads, after an empty completion, or at once when no ad
     * is requested.
     */
    private fun playVideo() {
        videoComponent.bind(videoUrl, videoListener)

        PrerollVideoAds.onVideoChanged()
        val sectionId = section?.remoteId
        val feedItem = feedItem
        if (sectionId != null && feedItem != null && feedItem.adPreRollOk) {
            adPending = true
            PrerollVideoAds.subscribeToForeground()
            PrerollVideoAds
                    .tryToLoadAd(this, sectionId, feedItem, videoComponent.adEventListener)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess {
                        adsLoader = it
                        releaseAds()
                    }
                    .doOnComplete { releaseAds() }
                    .subscribe(ObserverAdapter())
        } else {
            releaseAds()
        }
    }

    /**
     * Same timing rule as reportSectionTime, applied to the activity's own timeSpent for the
     * current item.
     */
    private fun reportItemViewed() {
        feedItem?.let {
            var timeSpent = timeSpent.toLong()
            if (timeSpentStart > 0) {
                timeSpent += System.currentTimeMillis() - timeSpentStart
            }
            logger.debug("VideoActivity item viewed time spent: $timeSpent ");
            UsageHelper.reportItemViewed(it, section, false, 1, 1, timeSpent, navFrom, null)
        }
    }

    /**
     * Clones one of two layout files into the existing root. The fullscreen set also adds the
     * title to backTitleGroup, so it shows and hides with the back area. Example: a landscape
     * screen always gets the fullscreen set; a portrait screen playing a 16:9 video gets the
     * normal set.
     */
    private fun applyConstraintSet() {
        val layout: ConstraintLayout = findViewById(R.id.tv_video_main)
        if (canToggleFullscreen()) {
            val constraintSet = ConstraintSet()
            constraintSet.clone(this, R.layout.layout_tv_video_fullscreen)
            constraintSet.applyTo(layout)
            backTitleGroup.referencedIds = intArrayOf(R.id.tv_video_title_fullscreen, R.id.tv_video_back_tap_area)
        } else {
            val constraintSet = ConstraintSet()
            constraintSet.clone(this, R.layout.layout_tv_video)
            constraintSet.applyTo(layout)
            backTitleGroup.referencedIds = intArrayOf(R.id.tv_video_back_tap_area)
        }
    }

    /**
     * Rotation follows the user's setting until enterFullscreen or exitFullscreen requests a
     * sensor orientation.
     */
    override fun applyOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    /**
     * Window features are set before setContentView. The controller is built before
     * applyConstraintSet because canToggleFullscreen reads its aspect ratio, and playVideo runs
     * last, after all callbacks and listeners are in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        logger.debug("Tv" + "VideoActivity onCreate")
        super.onCreate(savedInstanceState)
        suppressDeepLink = false
        setFullscreenMode(true)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val intent = intent ?: return
        setContentView(R.layout.layout_tv_video)
        videoComponent = VideoPlayerController(
                playerView,
                loadingView,
                playerControlView = playerControlView)

        applyConstraintSet()
        applyIntent(intent)

        loadingView.indeterminateDrawable.colorFilter = ColorFilterUtil.createColorFilter(Color.WHITE)

        playerControlView.mediaPlayerController = (object : TvPlayerControlView.MediaPlayerController {
            // Next video in the section, or null when the section or item is missing.
            override fun getNextItem(): FeedItem? = feedItem?.let { section?.findNextItem(it, "video") }

            // For a portrait video already in portrait only the layout changes. From landscape it
            // locks to sensor portrait; onConfigurationChanged then applies the layout while
            // fullscreenRequested is still true, so the fullscreen set is chosen before the flag
            // is cleared. A landscape video locks to sensor landscape.
            override fun enterFullscreen() {
                fullscreenRequested = true
                if (isPortraitVideo()) {
                    if (isPortraitRotation()) {
                        applyConstraintSet();
                    } else {
                        portraitLocked = true
                        landscapeLocked = false
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    }
                } else {
                    portraitLocked = false
                    landscapeLocked = true
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            }

            // Marks playback as started by the user, then opens the next video with the chosen
            // start method.
            override fun startNext(startMethod: UsageEvent.PlaybackStartMethodData) {
                section?.let { section ->
                    feedItem?.let {
                        playbackStarted = true
                        val nextItem = section.findNextItem(it, "video")
                        nextItem?.let { item ->
                            ItemActions.openVideo(this@TvVideoActivity, sectionId, item.idString, item, item.sourceURL, "media_player", true, true, startMethod.name)
                        }

                    }
                }
            }

            // After completion the full duration is returned, so the position shows the end
            // instead of wherever the player stopped.
            override fun getCurrentPosition(): Long = if (isCompleted) videoComponent.duration else videoComponent.currentPosition

            // A previous item counts only if it has a video URL.
            override fun hasPrevious(): Boolean {
                section?.apply {
                    feedItem?.let {
                        return findPreviousItem(it, "video")?.getVideoUrl() != null
                    }
                }
                return false
            }

            // In portrait only a portrait video needs re-layout, since a landscape video there
            // already uses the normal set. In landscape it locks to sensor portrait and the
            // rotation brings back the normal layout.
            override fun exitFullscreen() {
                fullscreenRequested = false
                if (isPortraitRotation()) {
                    if (isPortraitVideo()) {
                        applyConstraintSet()
                    }
                } else {
                    portraitLocked = true
                    landscapeLocked = false
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            }

            override fun hasNext(): Boolean {
                section?.apply {
                    feedItem?.let {
                        return findNextItem(it, "video")?.getVideoUrl() != null
                    }
                }
                return false
            }

            // Derived from orientation and fullscreenRequested each time, not stored.
            override fun isFullscreen(): Boolean {
                return canToggleFullscreen()
            }

            override fun getDuration(): Long = videoComponent.duration

            override fun startPrevious(startMethod: UsageEvent.PlaybackStartMethodData) {
                feedItem?.let { feedItem ->
                    section?.let { section ->
                        playbackStarted = true
                        val previousItem = section.findPreviousItem(feedItem, "video")
                        previousItem?.let {
                            ItemActions.openVideo(this@TvVideoActivity, sectionId, it.idString, it, it.sourceURL, "media_player", true, true, startMethod.name)
                        }
                    }
                }
            }

            // Needs both a section and an item, and the item must be a video.
            override fun hasNavigation(): Boolean {
                return feedItem != null && section != null && feedItem!!.isVideo
            }
        })

        // The related feed exists only when a section was resolved.
        section?.apply {
            videoModuleView = VideoModuleView(this@TvVideoActivity, this, "media_player", feedItem)
            videoModuleView?.apply {
                subscribeToSection()
                feedContainer.addView(recyclerView)
            }
        }

        backButton.setOnClickListener { finish() }
        // Controls toggle on touch down; returning true consumes every touch event.
        playerView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (playerControlView.isVisible) {
                    playerControlView.hide()
                } else {
                    playerControlView.show()
                }
            }
            return@setOnTouchListener true
        }

        // Back area and title follow the controls' visibility.
        playerControlView.showHideCallback = { visible ->
            backTitleGroup.visibility = if (visible) View.VISIBLE else View.GONE
        }

        ThanksManager.initialize()

        // Once the device is physically turned to the locked orientation, drop the lock so auto-rotation works again
        orientationListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                // Acts only with system auto-rotate on and a forced orientation in place; readings
                // within 5 degrees count, so 88 matches landscape since its distance from 90 is 2.
                val isAutoRotateOn = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
                if (isAutoRotateOn && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER) {
                    if (orientation.absoluteValue < 5 || (orientation - 180).absoluteValue < 5) {
                        if (portraitLocked) {
                            portraitLocked = false
                        } else if (!landscapeLocked) {
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                        }
                    } else if ((orientation - 90).absoluteValue < 5 || (orientation - 270).absoluteValue < 5) {
                        if (landscapeLocked) {
                            landscapeLocked = false
                        } else if (!portraitLocked) {
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                        }
                    }
                }
            }
        }.also { it.enable() }

        playVideo()

    }

    /**
     * Reacts only when the orientation value changes. The layout is applied before
     * fullscreenRequested is cleared, so a request made just before rotating still picks the
     * fullscreen set once.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (lastOrientation != newConfig.orientation) {
            applyConstraintSet()
            fullscreenRequested = false
            lastOrientation = newConfig.orientation
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * The old item is stopped and its ad loader released, per-item counters reset, and view and
     * section time reported while feedItem and section still point to the old item. timeSpent is
     * zeroed before the new intent is applied and played.
     */
    override fun onNewIntent(newIntent: Intent) {
        logger.debug("Tv" + "VideoActivity onNewIntent")
        super.onNewIntent(newIntent)
        setIntent(newIntent)
        isCompleted = false
        adsLoader?.apply { release() }
        adsLoader = null
        videoComponent.clear()
        viewedFlags = BooleanArray(5)
        playbackStarted = false
        reportItemViewed()
        reportSectionTime()
        timeSpent = 0
        applyIntent(intent)
        playVideo()
        videoModuleView?.setItem(feedItem)
    }

    /**
     * The ad loader is released and the feed subscription and orientation listener stopped before
     * the final item-viewed report.
     */
    override fun onDestroy() {
        logger.debug("Tv" + "VideoActivity onDestroy")
        adsLoader?.apply { release() }
        adsLoader = null
        super.onDestroy()
        videoModuleView?.unsubscribe()
        orientationListener?.disable()
        reportItemViewed()
    }

    /**
     * Fullscreen window flags are reapplied on every resume; activation waits while an ad load is
     * pending.
     */
    override fun onResume() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        logger.debug("Tv" + "VideoActivity onResume")
        super.onResume()
        if (!adPending) {
            videoComponent.setActive(true)
        }
    }

    /**
     * Playback stops and controls hide whenever the activity leaves the foreground.
     */
    override fun onPause() {
        logger.debug("Tv" + "VideoActivity onPause")
        super.onPause()
        videoComponent.setActive(false)
        playerControlView.hide()
    }

    /**
     * Section time is reported when the activity finishes, in addition to each onNewIntent.
     */
    override fun finish() {
        logger.debug("Tv" + "VideoActivity finish")
        super.finish()
        reportSectionTime()
    }

    /**
     * Usage events from this screen report "video" as their origin.
     */
    override fun getUsageNavFrom(): String {
        return "video"
    }

}
