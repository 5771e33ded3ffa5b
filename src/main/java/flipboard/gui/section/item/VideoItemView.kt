/*
 * Shows a video feed item that either plays inline under autoplay or shows a preview image with a
 * play button, along with a title, publisher attribution and an action bar. bind must run before
 * measuring, because onMeasure reads the item's size; bind sets visibility from the autoplay flag
 * and subscribes to the video's state to toggle the progress bar. onMeasure fits the media into
 * the space between the top offset and the action bar, hiding the title or attribution when they
 * don't fit, and onLayout centers that block in the same space. Carousel activation and
 * applyAutoPlay then drive playback.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.BaseItemView
import flipboard.gui.BaseItemView.LayoutMeasurer
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.FLMediaView
import flipboard.gui.ViewBindings
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AutoPlayable
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.applyText
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.widget.CarouselPage
import flipboard.util.ErrorLogger
import flipboard.util.ImageLoader
import flipboard.util.VideoPlaybackHelper

class VideoItemView(context: Context) : BaseItemView(context), FeedItemView, AutoPlayable, CarouselPage {
    private val videoView: FLFlippableVideoView by ViewBindings.bindView(this, R.id.item_video_video_frame)
    private val titleTextView: TextView by ViewBindings.bindView(this, R.id.item_video_title)
    private val publisherAttributionView: AttributionPublisher by ViewBindings.bindView(this, R.id.item_video_attribution)
    private val previewImageView: FLMediaView by ViewBindings.bindView(this, R.id.item_video_preview)
    private val progressBar: ProgressBar by ViewBindings.bindView(this, R.id.item_video_progress_bar)
    private val playButton: ImageView by ViewBindings.bindView(this, R.id.item_video_play_button)
    private val itemActionBar: ItemActionBar by ViewBindings.bindView(this, R.id.item_video_action_bar)
    /**
     * Padding put on all four sides when item spacing is enabled.
     */
    private val itemSpace: Int by ViewBindings.bindDimension(this, R.dimen.shadow_item_padding)
    private lateinit var item: FeedItem
    /**
     * Space kept free above the content; set by setTopOffset and read in both onMeasure and
     * onLayout.
     */
    private var topOffset: Int = 0
    /**
     * Per-view setting; autoplay also needs the global setting, as getAllowAutoPlay shows.
     */
    private var allowAutoPlay = true
    private var sectionViewUsageTracker: SectionUsageTracker? = null
    /**
     * Subscription to the video view's state stream from the latest bind.
     */
    private var videoStateObserver: ObserverAdapter<FLFlippableVideoView.VideoStateMessage>? = null

    override fun isFullWidth(): Boolean {
        return true
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun getView(): VideoItemView {
        return this
    }

    fun getAllowAutoPlay(): Boolean {
        // True only when this view allows autoplay and autoplay is enabled globally; the global
        // setting is reread on each call.
        return allowAutoPlay && VideoPlaybackHelper.isAutoplayEnabled
    }

    fun setAllowAutoPlay(allowAutoPlay: Boolean) {
        this.allowAutoPlay = allowAutoPlay
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.detail_video, this)

        // The play button re-dispatches its tap as a click on the whole item view.
        playButton.setOnClickListener(PerformClickListener(this))
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item

        if (FlipboardManager.instance.isItemSpacingEnabled) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        }
        setBackgroundColor(Color.BLACK)

        titleTextView.applyText(item.title)
        publisherAttributionView.bind(section, item)

        itemActionBar.bind(section, item)
        itemActionBar.isInverted = true
        val image = item.availableImage

        previewImageView.setBackgroundColor(context.getColorCompat(R.color.bg_loading_cell))
        if (image != null) {
            ImageLoader.with(context).placeholder(R.color.bg_loading_cell).load(image).into(previewImageView)
        }

        // With autoplay the video and progress bar show while the preview and play button hide;
        // without it the reverse holds.
        videoView.visibility = if (getAllowAutoPlay()) View.VISIBLE else View.GONE
        progressBar.visibility = if (getAllowAutoPlay()) View.VISIBLE else View.GONE
        previewImageView.visibility = if (getAllowAutoPlay()) View.GONE else View.VISIBLE
        playButton.visibility = if (getAllowAutoPlay()) View.GONE else View.VISIBLE
        if (getAllowAutoPlay()) {
            // Prefers the clip URL and falls back to the H.264 URL; without autoplay no URL is set
            // here.
            videoView.videoUrl = item.videoClipURL ?: item.h264URL
        }
        videoView.looping = false

        // The previous bind's observer goes, so that a reused view has one.
        videoStateObserver?.dispose()
        videoStateObserver = videoView.videoStateObservable.subscribeWith(object : ObserverAdapter<FLFlippableVideoView.VideoStateMessage>() {
            override fun onValue(videoStateMessage: FLFlippableVideoView.VideoStateMessage) {
                when (videoStateMessage.state) {
                    // Settled states hide the progress bar, loading states show it, errors are
                    // logged, and any other state leaves it unchanged.
                    VideoState.Playing, VideoState.Paused, VideoState.Stopped, VideoState.Buffered -> progressBar.visibility = View.GONE
                    VideoState.Preparing, VideoState.Buffering -> progressBar.visibility = View.VISIBLE
                    VideoState.Error -> ErrorLogger.logException(IllegalStateException("Error playing video"))
                    else -> {
                    }
                }
            }
        })

    }

    override fun setActionClickListener(actionIndex: Int, onClickListener: View.OnClickListener) {
        // Only index 0 is wired; other indices are ignored.
        when (actionIndex) {
            0 -> {
                itemActionBar.findActionView(actionIndex)?.setOnClickListener(onClickListener)
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val parentRight = r - l - paddingRight
        val parentBottom = b - t - paddingBottom

        val contentStart = topOffset + paddingTop
        val actionBarTop = parentBottom -
                LayoutMeasurer.placeAtBottom(itemActionBar, parentBottom, paddingLeft, parentRight, Gravity.CENTER)
        val mediaHeight =
                Math.max(LayoutMeasurer.measuredHeight(videoView), LayoutMeasurer.measuredHeight(previewImageView))
        // The title counts by its maxHeight rather than its measured height.
        val contentHeight = LayoutMeasurer.measuredHeight(publisherAttributionView) +
                titleTextView.maxHeight +
                mediaHeight
        // center media, title and attribution between the top offset and the action bar
        val mediaTop = contentStart + ((actionBarTop - contentStart) / 2 - contentHeight / 2)
        // Example: contentStart 0, actionBarTop 1000 and contentHeight 600 give mediaTop 0 + (500
        // - 300) = 200; content taller than the gap puts mediaTop above contentStart.
        LayoutMeasurer.placeAtTop(previewImageView, mediaTop, paddingLeft, parentRight, Gravity.CENTER)
        LayoutMeasurer.placeAtTop(videoView, mediaTop, paddingLeft, parentRight, Gravity.CENTER)
        val mediaBottom = mediaHeight + mediaTop
        // The progress bar and play button are both placed inside the media rectangle, overlaying
        // it.
        LayoutMeasurer.placeInRect(progressBar, paddingLeft, mediaTop, parentRight, mediaBottom)
        LayoutMeasurer.placeInRect(playButton, paddingLeft, mediaTop, parentRight, mediaBottom)
        val titleBottom = mediaBottom +
                LayoutMeasurer.placeAtTop(titleTextView, mediaBottom, paddingLeft, parentRight, Gravity.START)
        LayoutMeasurer.placeAtTop(publisherAttributionView, titleBottom, paddingLeft, parentRight, Gravity.START)
    }

    override fun setTopOffset(topOffset: Int): Boolean {
        this.topOffset = topOffset
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Inner width and height exclude padding, while the children below are still measured with
        // the full parent specs.
        val width = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val height = MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom

        measureView(progressBar, widthMeasureSpec, heightMeasureSpec)
        measureView(playButton, widthMeasureSpec, heightMeasureSpec)

        measureView(itemActionBar, widthMeasureSpec, heightMeasureSpec)

        // video can be constraint by height or width
        var heightTaken = topOffset + LayoutMeasurer.measuredHeight(itemActionBar)
        var videoWidth = width
        // Falls back to 16:9 when either dimension is 0; item must already be bound, or reading
        // the lateinit property throws.
        val aspectRatio = if (item.width != 0 && item.height != 0)
            item.width.toDouble() / item.height
        else
            16.0 / 9

        // Example: width 1080 at 16:9 gives height 607; if only 500 is available, the height
        // becomes 500 and the width 888.
        var videoHeight = (videoWidth.toDouble() / aspectRatio).toInt()
        val availableVideoHeight = height - heightTaken
        if (videoHeight > availableVideoHeight) {
            videoHeight = availableVideoHeight
            videoWidth = (videoHeight.toDouble() * aspectRatio).toInt()
        }

        measureView(videoView, MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY))
        measureView(previewImageView, MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY))

        heightTaken += videoHeight

        // Both start visible on each pass, so a later, larger measure can show them again.
        titleTextView.visibility = View.VISIBLE
        publisherAttributionView.visibility = View.VISIBLE
        // When the video fills the height neither view is measured and both stay visible; if the
        // title overflows, both hide; if only the attribution overflows, just it hides.
        if (heightTaken < height) {
            measureView(titleTextView, widthMeasureSpec, heightMeasureSpec)
            heightTaken += LayoutMeasurer.measuredHeight(titleTextView)
            if (heightTaken > height) {
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {
                measureView(publisherAttributionView, widthMeasureSpec, heightMeasureSpec)
                heightTaken += LayoutMeasurer.measuredHeight(publisherAttributionView)
                if (heightTaken > height) {
                    publisherAttributionView.visibility = View.GONE
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Turns on auto-play unless the item belongs to a storyboard group; returns [resume] unchanged.
     */
    override fun applyAutoPlay(resume: Boolean): Boolean {
        val parentGroup = item.parentGroup
        if (parentGroup == null || !parentGroup.isStoryBoard) {
            // Only turns autoplay on, never off; turning it off happens in setCarouselPageActive.
            if (getAllowAutoPlay()) {
                videoView.autoPlay = true
            }
        }
        return resume
    }

    override fun setCarouselPageActive(active: Boolean) {
        // Page activity is passed on even without autoplay; playback is started or paused only
        // when autoplay is allowed.
        videoView.setPageActive(active)
        if (getAllowAutoPlay()) {
            videoView.autoPlay = active
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
    }

    /**
     * The tracker is stored for callers; nothing in this class reads it.
     */
    fun getSectionViewUsageTracker(): SectionUsageTracker? {
        return sectionViewUsageTracker
    }

    fun setSectionViewUsageTracker(tracker: SectionUsageTracker?) {
        sectionViewUsageTracker = tracker
    }



}
