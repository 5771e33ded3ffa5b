/*
 * Runs a video player's control overlay: on each show it refreshes the play, fullscreen and
 * previous/next buttons from a MediaPlayerController, then decides whether to offer the next
 * video. When playback sits at its end and a next item exists, it shows the auto-next panel and
 * counts down once a second on the main thread, then starts the next video and hides. Hiding
 * during a countdown sets cancelledAutoNext, which stops later shows from restarting it until a
 * next, previous or auto-next tap clears the flag. The controller must be assigned before the view
 * is shown or any button is tapped.
 */
package flipboard.gui

import android.content.Context
import android.content.res.Configuration
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerControlView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.getConfigSetting
import flipboard.toolbox.TextFormatter
import flipboard.toolbox.rx.SimpleObserver
import flipboard.toolbox.setTextOrGone
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.DateFormatter
import flipboard.util.ImageLoader
import flipboard.util.activity
import flipboard.util.bindTo
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Player control view with some expanded controls. Has the ability to display auto play next
 */
class TvPlayerControlView(context: Context, attrs: AttributeSet) : PlayerControlView(context, attrs) {
  /**
   * Must be assigned before show() or any click, or the lateinit access throws.
   */
  lateinit var mediaPlayerController: MediaPlayerController
  /**
   * Called with true after the controls are shown and false after they are hidden.
   */
  var showHideCallback: ((showing: Boolean) -> Unit)? = null

  private val playButton by bind<ImageView>(R.id.exo_play)
  private val fullscreenButton by bind<ImageView>(R.id.tv_player_fullscreen)

  private val nextButton by bind<ImageView>(R.id.tv_player_next)
  private val previousButton by bind<ImageView>(R.id.tv_player_previous)
  private val manualNextGroup by bind<View>(R.id.tv_player_manual_next_group)

  private val autoNextVideoTitleView by bind<TextView>(R.id.tv_player_auto_next_video_title)
  private val autoNextVideoPublisher by bind<TextView>(R.id.tv_player_auto_next_video_publisher)
  private val autoNextVideoDuration by bind<TextView>(R.id.tv_player_auto_next_video_duration)
  private val autoNextVideoImageView by bind<FLMediaView>(R.id.tv_player_auto_next_video_image)
  private val autoNextCountDownView by bind<TextView>(R.id.tv_player_auto_next_count_down)
  private val autoNextCancelButton by bind<View>(R.id.tv_player_auto_next_cancel)
  private val autoNextGroup by bind<View>(R.id.tv_player_auto_next_group)
  private val autoNextButton by bind<View>(R.id.tv_player_auto_next_button)

  /**
   * Starts at 0, so the first orientation reported by onConfigurationChanged differs from it and
   * refreshes the fullscreen icon.
   */
  private var currentOrientation: Int = 0
  private var countDownSubscription: Disposable? = null
  /**
   * Once true, updateAutoNextCountdown shows the manual group instead of starting a countdown;
   * only the next, previous and auto-next actions reset it.
   */
  private var cancelledAutoNext = false

  init {
    // The controller toggles the mode, then the icon is reread from isFullscreen().
    fullscreenButton.setOnClickListener {
      mediaPlayerController.let { controller ->
        if (controller.isFullscreen()) {
          controller.exitFullscreen()
        } else {
          controller.enterFullscreen()
        }
      }
      updateFullscreenButton()
    }
    autoNextCancelButton.setOnClickListener {
      cancelledAutoNext = true
      countDownSubscription?.dispose()
      countDownSubscription = null
      updateNextGroups(false)
    }
    autoNextButton.setOnClickListener {
      cancelledAutoNext = false
      mediaPlayerController.startNext(UsageEvent.PlaybackStartMethodData.auto_next_click)
      updateNextGroups(false)
      // The countdown ends here, before hide(), so that hide() does not treat this tap as a cancel.
      countDownSubscription?.dispose()
      countDownSubscription = null
      hide()
    }
  }

  /**
   * The delayed transition animates the swap; exactly one of the auto-next and manual-next groups
   * is visible afterwards.
   */
  private fun updateNextGroups(showAutoGroup: Boolean) {
    TransitionManager.beginDelayedTransition(this)
    autoNextGroup.visibility = if (showAutoGroup) View.VISIBLE else View.GONE
    manualNextGroup.visibility = if (showAutoGroup) View.GONE else View.VISIBLE
  }

  private fun updateAutoNextCountdown() {
    val hasNext = mediaPlayerController.hasNext()
    if (hasNext) {
      // The preview is filled whenever a next item exists, even if the countdown does not start,
      // so a later countdown shows current data.
      mediaPlayerController.getNextItem()?.let {
        autoNextVideoTitleView.setTextOrGone(it.strippedTitle)
        autoNextVideoPublisher.setTextOrGone(it.authorSectionLink?.title)
        autoNextVideoDuration.setTextOrGone(DateFormatter.formatDuration(it.duration).toString())
        ImageLoader.with(context).load(it.availableImage).into(autoNextVideoImageView)
      }
    }
    if (!cancelledAutoNext && hasNext) {
      // The countdown only starts when the position equals the duration exactly, that is, when
      // playback has ended.
      if (mediaPlayerController.getCurrentPosition() == mediaPlayerController.getDuration()) {
        val countDown = getConfigSetting().playerAutoPlayCountDownSeconds
        autoNextCountDownView.text = TextFormatter.format(activity.getString(R.string.tv_player_auto_next_countdown), countDown)
        // Emits 0 through countDown once a second, starting at once; with countDown 5 the label
        // reads 5, 4, 3, 2, 1, 0, and completion then starts the next video.
        countDownSubscription = Observable.intervalRange(0, countDown + 1L, 0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .bindTo(this)
                .doOnNext { t: Long -> autoNextCountDownView.text = TextFormatter.format(activity.getString(R.string.tv_player_auto_next_countdown), countDown - t) }
                .doOnComplete {
                  cancelledAutoNext = false
                  mediaPlayerController.startNext(UsageEvent.PlaybackStartMethodData.auto_next_countdown)
                  // Cleared before hide() so hide() does not take the finished countdown for a
                  // cancellation.
                  countDownSubscription = null
                  hide()
                }.subscribeWith(SimpleObserver())

        updateNextGroups(true)
        return
      }
    }
    updateNextGroups(false)
  }

  private fun updateFullscreenButton() {
    val res = if (mediaPlayerController.isFullscreen()) R.drawable.ic_exit_fullscreen else R.drawable.ic_fullscreen
    fullscreenButton.setImageResource(res)
    fullscreenButton.visibility = View.VISIBLE
  }

  private fun updatePlayButton() {
    // Equal position and duration means playback finished, so the button offers replay.
    val duration = mediaPlayerController.getDuration()
    val currentPosition = mediaPlayerController.getCurrentPosition()
    if (duration == currentPosition) {
      playButton.setImageResource(R.drawable.ic_replay) // Replay icon
    } else {
      playButton.setImageResource(R.drawable.ic_play) // Play icon
    }
  }

  private fun updateNavigationButtons() {
    if (mediaPlayerController.hasNavigation()) {
      previousButton.visibility = View.VISIBLE
      nextButton.visibility = View.VISIBLE
      if (mediaPlayerController.hasPrevious()) {
        previousButton.alpha = 1f
        previousButton.setOnClickListener {
          cancelledAutoNext = false
          mediaPlayerController.startPrevious(UsageEvent.PlaybackStartMethodData.manual_previous)
          hide()
        }
      } else {
        // Dimmed to 0.4 with no listener when there is no previous item; the next button below
        // follows the same rule.
        previousButton.alpha = 0.4f
        previousButton.setOnClickListener(null)
        previousButton.isClickable = false
      }
      if (mediaPlayerController.hasNext()) {
        nextButton.alpha = 1f
        nextButton.setOnClickListener {
          cancelledAutoNext = false
          mediaPlayerController.startNext(UsageEvent.PlaybackStartMethodData.manual_next)
          hide()
        }
      } else {
        nextButton.alpha = 0.4f
        nextButton.setOnClickListener(null)
        nextButton.isClickable = false
      }
    } else {
      // Alpha 0 hides the buttons but keeps their layout space, unlike the GONE used for the next
      // groups.
      previousButton.alpha = 0f
      previousButton.setOnClickListener(null)
      previousButton.isClickable = false
      nextButton.alpha = 0f
      nextButton.setOnClickListener(null)
      nextButton.isClickable = false
    }
  }

  override fun hide() {
    TransitionManager.beginDelayedTransition(this)

    // Hiding while a countdown runs counts as cancelling it, so the next show() will not restart
    // it.
    if (countDownSubscription != null) {
      countDownSubscription?.dispose()
      cancelledAutoNext = true
      countDownSubscription = null
    }

    super.hide()

    showHideCallback?.invoke(false)
  }

  override fun show() {
    TransitionManager.beginDelayedTransition(this)

    // These refreshes run before super.show() so the controls appear in their updated state and
    // the timeout applies to this showing.
    updatePlayButton()
    updateFullscreenButton()
    updateNavigationButtons()
    updateAutoNextCountdown()
    updateTimeout()
    super.show()

    showHideCallback?.invoke(true)
  }

  fun updateTimeout() {
    val duration = mediaPlayerController.getDuration()
    val currentPosition = mediaPlayerController.getCurrentPosition()
    // With duration 60000 and position 58000, remaining is 2000, so the controls stay up instead
    // of hiding after 3 seconds.
    val remaining = duration - currentPosition
    if (remaining > 3000) {
      setShowTimeoutMs(3000)
    } else {
      // A non-positive timeout keeps PlayerControlView visible until hide() is called.
      setShowTimeoutMs(-1)
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    if (currentOrientation != newConfig.orientation) {
      updateFullscreenButton()
      currentOrientation = newConfig.orientation
    }
  }

  /**
   * Implemented by the screen hosting the player; positions and durations are compared as raw Long
   * values.
   */
  interface MediaPlayerController {
    fun isFullscreen(): Boolean
    fun hasPrevious(): Boolean
    fun hasNext(): Boolean
    fun hasNavigation(): Boolean
    fun getNextItem(): FeedItem?
    fun getCurrentPosition(): Long
    fun getDuration(): Long
    fun enterFullscreen()
    fun exitFullscreen()
    fun startPrevious(method: UsageEvent.PlaybackStartMethodData)
    fun startNext(method: UsageEvent.PlaybackStartMethodData)
  }
}
