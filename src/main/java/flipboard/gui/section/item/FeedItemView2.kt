/*
 * A feed card that shows one item's title, excerpt, image or inline video, a video badge, a small
 * attribution and a section actions button, in one of two arrangements. bind fills the children
 * from a Section and FeedItem and sets their click handlers. onMeasure picks the layout mode by
 * comparing the measured width with half the screen width, restyles the children through setLayout
 * and then measures them. onLayout places the children using the mode stored during measure, so
 * measure must run before layout. Badge taps for inline video items go through AdClickListener,
 * which sends tracking and then opens the video after a delay.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import flipboard.app.R
import core.util.ViewUtils
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.getThemeColor
import flipboard.gui.ActionMenu
import flipboard.gui.BaseItemView
import flipboard.gui.BaseItemView.LayoutMeasurer
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.ViewBindings
import flipboard.gui.board.BoardDialogs
import flipboard.gui.board.BoardMagazineDialogs
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.ItemClickHandler
import flipboard.io.SectionIO
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtil
import flipboard.util.CommentPermissions
import flipboard.util.ItemActions
import flipboard.util.VideoPlaybackHelper

class FeedItemView2(context: Context) : BaseItemView(context), FeedItemView {
    private val titleView: TextView by ViewBindings.bindView(this, R.id.titleView)
    private val excerptView: FLStaticTextView by ViewBindings.bindView(this, R.id.excerptView)
    private val imageView: FLMediaViewGroup by ViewBindings.bindView(this, R.id.imageView)
    private val videoView: FLFlippableVideoView by ViewBindings.bindView(this, R.id.videoView)
    private val videoIconView: ImageView by ViewBindings.bindView(this, R.id.videoIconView)
    private val smallAttributionView: AttributionSmall by ViewBindings.bindView(this, R.id.smallAttributionView)
    private val sectionActionsButton: ImageView by ViewBindings.bindView(this, R.id.sectionActionsButton)

    private val margin: Int by ViewBindings.bindDimen(this, R.dimen.item_margin)
    /**
     * The getter ANDs the stored flag with the global autoplay setting, so assigning true still
     * reads false when autoplay is disabled. bind reads this value, so it must be set before bind
     * for video to be chosen.
     */
    var allowAutoPlay: Boolean = false
        get() = field && VideoPlaybackHelper.isAutoplayEnabled
    private var section: Section? = null
    /**
     * getItem reads this directly, so calling it before bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem
    private var useCroppableImages = false
    /**
     * Overwritten on every measure pass and read by onLayout, so the default only matters until
     * the first measure.
     */
    private var layoutMode = LayoutMode.IMAGE_TOP

    init {
        View.inflate(context, R.layout.feed_item_view, this)
    }

    /**
     * Resolves to videoView only while it is VISIBLE; otherwise it is imageView even when that is
     * GONE too. Measure and layout use it, so bind must set visibilities first.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    private val clickListener: OnClickListener = ImageClickListener(this)

    private val longClickListener: OnLongClickListener = ImageLongClickListener(this)

    /**
     * Stores the mode and restyles the children for it. Full bleed puts the media flush to the
     * edges with gradient foregrounds, or uses a solid background when there is no media. The
     * other mode clears both and gives the media side and top margins but no bottom margin.
     */
    private fun setLayout(mode: LayoutMode) {
        layoutMode = mode
        val hasFullBleedImages = mode == LayoutMode.FULL_BLEED
        if (smallAttributionView.visibility != View.GONE) {
            smallAttributionView.setInverted(hasFullBleedImages)
        }
        val layoutParams = imageOrVideoView.layoutParams as MarginLayoutParams
        if (hasFullBleedImages) {
            if (imageOrVideoView.visibility == View.GONE) {
                setBackgroundColor(context.getColorCompat(R.color.full_bleed_background))
            } else {
                background = null
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_gradient, null))
                videoView.foreground = ResourcesCompat.getDrawable(resources, R.color.video_foreground_gradient, null)
            }
            layoutParams.setMargins(0, 0, 0, 0)
        } else {
            background = null
            imageView.setMediaViewGroupForeground(null)
            videoView.foreground = null
            layoutParams.setMargins(margin, margin, margin, 0)
        }
        val section = this.section
        // The actions button appears only in full bleed and only for a bound section that is a
        // board, a dynamic feed or followed by the user. Before bind, section is null, so the
        // button stays hidden.
        sectionActionsButton.visibility = if (hasFullBleedImages && section != null && (section.isBoard || section.meta.dynamicFeed || FlipboardManager.instance.user.isFollowing(section))) View.VISIBLE else View.GONE
        titleView.setTextColor(if (hasFullBleedImages) context.getColorCompat(R.color.full_bleed_title) else context.getThemeColor(R.attr.textPrimary))
        titleView.typeface = if (hasFullBleedImages) FlipboardManager.instance.boldTypeface else FlipboardManager.instance.regularTypeface
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(if (hasFullBleedImages) R.dimen.title_text_size_full_bleed else R.dimen.title_text_size).toFloat())
        // In IMAGE_TOP mode onMeasure then sets the excerpt's visibility again, based on whether
        // media is showing.
        excerptView.visibility = if (hasFullBleedImages) View.GONE else View.VISIBLE
    }

    /**
     * Uses measured sizes, so both the icon and the media must be measured before this runs. For
     * example, with 100x100 media an icon 90 wide exceeds 80 and is hidden. A hidden icon stays
     * GONE until bind shows it again.
     */
    private fun hideVideoIconIfTooLarge() {
        if (videoIconView.visibility == View.GONE) return

        val mediaWidth = imageOrVideoView.measuredWidth
        val mediaHeight = imageOrVideoView.measuredHeight
        val iconWidth = videoIconView.measuredWidth
        val iconHeight = videoIconView.measuredHeight
        if (iconWidth > mediaWidth * 0.8f || iconHeight > mediaHeight * 0.8f) {
            // The video icon would cover too much of the media, so hide it.
            videoIconView.visibility = View.GONE
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        if (section == null || item == null) {
            return
        }
        this.section = section
        feedItem = item
        // Visibility is decided before bind, so shouldShow depends on the view's state before this
        // item is bound.
        smallAttributionView.visibility = if (smallAttributionView.shouldShow()) View.VISIBLE else View.GONE
        smallAttributionView.bind(section, item)
        smallAttributionView.setOnClickListener {
            CommentPermissions.showOptions(item, section, ActivityUtil.getActivity(this@FeedItemView2), "layout_button", false)
        }

        // text
        with(titleView) {
            if (item.strippedTitle.isNullOrBlank()) {
                visibility = View.GONE
            } else {
                text = item.strippedTitle
                if (item.isStoryboardSection) {
                    typeface = FlipboardManager.instance.storyboardTypeface
                }
                visibility = View.VISIBLE
            }
        }

        val strippedExcerptText = item.strippedExcerptText
        if (!strippedExcerptText.isNullOrBlank()) {
            excerptView.setTextWithLanguage(strippedExcerptText, item.language)
            excerptView.visibility = View.VISIBLE
        } else {
            excerptView.visibility = View.GONE
        }

        val videoItem: FeedItem? = item.inlineH264VideoItem
        // Video replaces the image only when the item has an inline H264 video and autoplay is
        // allowed. Otherwise the image path runs, even for video items.
        if (videoItem != null && allowAutoPlay) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // Prefers the clip URL and falls back to the full H264 URL.
            videoView.setVideoUrl(videoItem.videoClipURL ?: videoItem.h264URL)
            // If either video dimension is zero, the image's original size is used instead. With
            // no image, no dimensions are set.
            if (videoItem.width != 0 && videoItem.height != 0) {
                videoView.setVideoDimensions(videoItem.width, videoItem.height)
            } else {
                item.availableImage?.let {
                    videoView.setVideoDimensions(it.original_width, it.original_height)
                }
            }
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            // image
            videoView.visibility = View.GONE
            item.availableImage?.let {
                imageView.visibility = View.VISIBLE
                // Croppable mode asks the item for a list built with an argument of 4; otherwise
                // the single available image is used.
                val items = if (useCroppableImages) item.getCroppableImages(4) else listOf(it)
                if (items.isNotEmpty()) {
                    imageView.setImages(items, clickListener, longClickListener)
                }
            } ?: run {
                imageView.visibility = View.GONE
            }
        }

        // Three cases decide the badge. Inline H264 or YouTube video goes through the ad listener.
        // Other video items open the article video directly. All other items have the badge hidden
        // and its listener cleared, so a recycled view keeps no stale handler.
        val inlineH264OrYoutubeVideoItem: FeedItem? = item.inlineH264OrYoutubeVideoItem
        if (inlineH264OrYoutubeVideoItem != null) {
            videoIconView.visibility = View.VISIBLE
            videoIconView.setOnClickListener(AdClickListener(item, section, videoItem, inlineH264OrYoutubeVideoItem))
        } else if (item.isVideo) {
            videoIconView.visibility = View.VISIBLE
            videoIconView.setOnClickListener {
                ItemActions.openVideo(
                    ActivityUtil.getActivity(this@FeedItemView2),
                    section.sectionId,
                    item.idString,
                    item,
                    item.articleUrl,
                    "layout_video_indicator",
                    false
                )
            }
        } else {
            videoIconView.visibility = View.GONE
            videoIconView.setOnClickListener(null)
        }

        // section actions
        sectionActionsButton.setImageResource(when {
            section.isBoard && !section.isUserBoard -> R.drawable.ic_section_magazine
            else -> R.drawable.ic_section_more
        })
        sectionActionsButton.setOnClickListener {
            // The first matching branch wins, in this order: dynamic feed, magazine target, user
            // board, board. isUserBoard is tested before isBoard, so a user board gets the user
            // board dialog. A section that matches none of these does nothing on tap.
            when {
                // dynamic section
                section.meta.dynamicFeed -> {
                    ActionMenu(context, it).apply {
                        addMenuItem(R.string.remove_section) {
                            SectionIO.removeSection(section)
                        }
                    }.show()
                }

                section.hasMagazineTarget() -> {
                    val activity = ActivityUtil.getActivity(this@FeedItemView2)
                    BoardMagazineDialogs.showMagazineOptions(activity, section, FlipboardManager.instance.user.getMagazine(section.meta.magazineTarget), UsageEvent.MethodEventData.overflow_menu, "home_carousel")
                }
                section.isUserBoard -> {
                    val activity = ActivityUtil.getActivity(this@FeedItemView2)
                    BoardDialogs.showUserBoardDialog(activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
                }
                section.isBoard -> {
                    val activity = ActivityUtil.getActivity(this@FeedItemView2)
                    BoardDialogs.showBoardDialog(activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
                }
            }
        }
    }

    /**
     * findItemView returns null for every index, so the listener is never attached.
     */
    override fun setActionClickListener(index: Int, onClickListener: OnClickListener) {
        findItemView(index)?.setOnClickListener(onClickListener)
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    /**
     * r and b are this view's own width and height. The media is placed first and the badge inside
     * its bounds. The attribution is pinned to the bottom edge. Title and excerpt are then placed
     * according to the mode chosen in onMeasure.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val l = paddingLeft
        val t = paddingTop
        val r = right - left
        val b = bottom - top
        // Adds the value returned by layoutFromTop to the top padding, giving where IMAGE_TOP
        // starts the title.
        val offsetY = t + LayoutMeasurer.layoutFromTop(imageOrVideoView, t, l, r, Gravity.LEFT)
        LayoutMeasurer.layoutWithin(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
        val attributionTop = b - LayoutMeasurer.layoutFromBottom(smallAttributionView, b, l, r, Gravity.LEFT)

        when (layoutMode) {
            LayoutMode.IMAGE_TOP -> {
                LayoutMeasurer.layoutFromTop(titleView, offsetY, l, r, Gravity.LEFT)
                LayoutMeasurer.layoutFromTop(excerptView, titleView.bottom, l, r, Gravity.LEFT)
            }

            LayoutMode.FULL_BLEED -> {
                LayoutMeasurer.layoutFromRight(sectionActionsButton, r, t, b, Gravity.TOP)
                // In full bleed the title sits directly above the attribution, over the media,
                // because the media was measured with the card's full height.
                LayoutMeasurer.layoutFromBottom(titleView, attributionTop, l, r, Gravity.LEFT)
            }
        }
    }

    /**
     * Takes exactly the size in the specs whatever their mode. For example, a width of 800 on a
     * 1080-pixel-wide screen exceeds 540, so the mode is FULL_BLEED; a width of 500 gives
     * IMAGE_TOP.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        setLayout(
            if (MeasureSpec.getSize(widthMeasureSpec) > ViewUtils.getScreenWidth() / 2) {
                LayoutMode.FULL_BLEED
            } else {
                LayoutMode.IMAGE_TOP
            })
        // The badge and attribution are measured first, so the attribution height can be reserved
        // and the badge size can be compared with the media.
        measureChildView(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        val attributionHeight = LayoutMeasurer.heightWithMargins(smallAttributionView)

        when (layoutMode) {
            LayoutMode.IMAGE_TOP -> {
                if (imageOrVideoView.visibility == View.VISIBLE) {
                    // With media showing, the title is capped at two lines and measured with the
                    // attribution height reserved. The media then gets the height left after title
                    // and attribution, and the excerpt is dropped.
                    titleView.maxLines = 2
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, attributionHeight)
                    val titleHeight = attributionHeight + LayoutMeasurer.heightWithMargins(titleView)
                    measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, titleHeight)
                    hideVideoIconIfTooLarge()
                    excerptView.visibility = View.GONE
                } else {
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, attributionHeight)
                    val titleHeight = attributionHeight + LayoutMeasurer.heightWithMargins(titleView)
                    // Without media, the excerpt fills the space left below the title and
                    // attribution.
                    excerptView.visibility = View.VISIBLE
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, titleHeight)
                }
            }
            LayoutMode.FULL_BLEED -> {
                measureChildView(sectionActionsButton, widthMeasureSpec, heightMeasureSpec)

                // Full bleed gives the media the whole height (no height used). The title is
                // measured with only the attribution reserved, because it overlays the media.
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                hideVideoIconIfTooLarge()
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, attributionHeight)
            }
        }
    }

    override fun isSelectedAt(index: Int): Boolean {
        return false
    }

    override fun getView(): FeedItemView2 {
        return this
    }

    override fun isSticky(): Boolean {
        return false
    }

    fun findItemView(index: Int): View? {
        return null
    }

    /**
     * IMAGE_TOP stacks media, title and excerpt from the top. FULL_BLEED fills the card with media
     * and lays the title and attribution over its bottom.
     */
    enum class LayoutMode {
        IMAGE_TOP,
        FULL_BLEED
    }

    /**
     * Handles badge taps for inline video items. The order is: tap-to-expand tracking, click
     * tracking, the native ad's click, then the normal item click handler. After 500 ms it opens
     * the video. The inline H264 item may be null when the item has none.
     */
    private inner class AdClickListener
    internal constructor(private val item: FeedItem, private val section: Section, private val inlineH264VideoItem: FeedItem?, private val inlineH264OrYoutubeVideoItem: FeedItem) : OnClickListener {
        override fun onClick(view: View) {
            item.adMetricValues?.tap_to_expand?.let {
                AdTracker.sendTrackingUrl(it, item.flintAd, true, false)
            }
            item.clickValue?.let {
                AdTracker.trackClick(it, item.clickTrackingUrls, item.flintAd, false)
            }
            item.parentGroup?.dfpNativeCustomTemplateAd?.performClick("collection")
            item.toValidItem()?.let {
                ItemClickHandler.handleClick(it, section, 0, activity = ActivityUtil.getActivity(this@FeedItemView2), inBackground = false, v = this@FeedItemView2, usageNavFrom = "layout_video_indicator")
            }
            // Open the video after a short delay
            FlipboardManager.instance.postDelayed(500L) {
                if (item.flintAd != null) {
                    // Portrait is chosen when the image's aspect ratio is below 1; an item with no
                    // image is treated as landscape.
                    val isPortrait = item.availableImage?.let { img -> img.aspectRatio() < 1f } ?: false
                    ItemActions.openAdVideo(ActivityUtil.getActivity(this@FeedItemView2), inlineH264VideoItem?.h264URL, item.metricValues,
                            isPortrait, section)
                } else {
                    // For non-ad items, the combined H264-or-YouTube item is opened rather than
                    // the outer item.
                    ItemActions.openVideo(
                        ActivityUtil.getActivity(this@FeedItemView2),
                        section.sectionId,
                        item.idString,
                        inlineH264OrYoutubeVideoItem,
                        item.articleUrl,
                        "layout_video_indicator",
                        false)
                }
            }
        }
    }
}
