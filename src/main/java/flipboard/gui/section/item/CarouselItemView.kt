/*
 * Renders one feed item as a carousel page in one of four arrangements: text only, media on the
 * right, media on top, or full-bleed media behind the text. bind fills the inflated children from
 * a FeedItem and Section and chooses between an inline auto-playing video and a still image.
 * onMeasure shows or hides the bottom bars for the available size, picks a layout through
 * layoutFor unless one is already fixed, and measures the children top to bottom while a running y
 * counts used pixels. onLayout then places the same children in the order that layout needs. The
 * layout, top offset, gallery flag and shared image width all persist on the view between these
 * calls.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import flipboard.app.R
import flipboard.gui.BaseItemView
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.TopicTagView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AttributionSmall
import flipboard.toolbox.widget.CarouselPage
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.ItemClickHandler
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.getThemeColor
import flipboard.toolbox.setTextOrGone
import flipboard.util.AccountUtil
import flipboard.util.ActivityUtil
import flipboard.util.CommentPermissions
import flipboard.util.FLTextUtil
import flipboard.util.ItemActions
import flipboard.util.VideoPlaybackHelper
import java.util.Locale

/**
 * The view is its own FeedItemView and CarouselPage, so getView returns this and the carousel
 * starts and stops its media through setCarouselPageActive.
 */
class CarouselItemView : BaseItemView, FeedItemView, CarouselPage {
    private val topicTagView by bindView<TopicTagView>(R.id.carousel_item_topic_tag)
    private val titleView by bindView<FLStaticTextView>(R.id.carousel_item_title)
    private val excerptView by bindView<FLStaticTextView>(R.id.carousel_item_excerpt)
    private val publisherAttributionView by bindView<AttributionPublisher>(R.id.carousel_item_publisher_attribution)
    private val imageView by bindView<FLMediaViewGroup>(R.id.carousel_item_image)
    private val imageAttributionView by bindView<TextView>(R.id.carousel_item_image_attribution)
    private val videoView by bindView<FLFlippableVideoView>(R.id.carousel_item_video)
    private val videoIconView by bindView<ImageView>(R.id.carousel_item_video_icon)
    private val itemActionBar by bindView<ItemActionBar>(R.id.carousel_item_action_bar)
    private val smallAttributionView by bindView<AttributionSmall>(R.id.carousel_item_small_attribution)
    private val itemSpace by bindDimen(R.dimen.item_space)
    /**
     * Created once with this view as owner and handed to the media group on every loadImages call.
     */
    private val clickListener = ClickListener(this)
    private val longClickListener = LongClickListener(this)
    /**
     * Assigned in bind and read by getItem, loadImages and onMeasure. As a lateinit property,
     * reading it before the first bind throws.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Auto-play needs both this flag and VideoPlaybackHelper.isAutoplayEnabled, so turning
     * auto-play off globally also overrides a true value set here.
     */
    var allowAutoPlay = false
        get() {
            return field && VideoPlaybackHelper.isAutoplayEnabled
        }

    /**
     * Pixel width for the IMAGE_RIGHT media, where zero means none has been measured yet. The
     * first IMAGE_RIGHT pass that keeps the media stores its measured width here, and every later
     * pass uses that width instead of computing one.
     */
    var commonImageWidth = 0

    /**
     * Becomes true on any assignment to layout, including the one onMeasure makes from layoutFor.
     * So the layout is chosen on the first measure pass and kept by every later pass.
     */
    private var layoutLocked = false

    /**
     * Assigning a layout restyles the children for it. FULL_BLEED adds a dark overlay to the
     * media, hides the excerpt, inverts the attribution and action-bar colours and uses the
     * full-bleed title colour. Other values show the excerpt and use the theme's primary text
     * colour.
     */
    var layout = ItemLayout.NO_IMAGE
        set(value) {
            field = value
            layoutLocked = true
            val fullBleed = value == ItemLayout.FULL_BLEED
            if (fullBleed) {
                // The overlay goes on both media views because either one can be the visible
                // media.
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, R.color.full_bleed_overlay, null))
                videoView.foreground = ResourcesCompat.getDrawable(resources, R.color.full_bleed_overlay, null)
            }
            excerptView.visibility = if (fullBleed) View.GONE else View.VISIBLE
            // Inversion is applied only to children that are not GONE when the layout is set.
            if (smallAttributionView.visibility != View.GONE) {
                smallAttributionView.setInverted(fullBleed)
            }
            if (itemActionBar.visibility != View.GONE) {
                itemActionBar.isInverted = fullBleed
            }
            if (publisherAttributionView.visibility != View.GONE) {
                publisherAttributionView.setInverted(fullBleed)
            }
            val titleColor = if (fullBleed) context.getColorCompat(R.color.full_bleed_title) else context.getThemeColor(R.attr.textPrimary)
            titleView.setTextColor(titleColor)
            // Only IMAGE_RIGHT wraps the excerpt around the media, so every other layout drops any
            // corner cut-out kept from an earlier pass.
            if (value != ItemLayout.IMAGE_RIGHT) {
                excerptView.setCornerExclusion(null, 0, 0)
            }
            // imageOrVideoView is the video view when that is visible and the image view
            // otherwise, so only the active media is toggled here.
            imageOrVideoView.visibility = if (value == ItemLayout.NO_IMAGE) View.GONE else View.VISIBLE
            requestLayout()
        }

    private var offset = 0

    /**
     * In FULL_BLEED the media starts at the top edge, so the offset from setTopOffset is ignored;
     * every other layout starts its content below that offset.
     */
    private val fullBleedOffset get() =
        if (layout == ItemLayout.FULL_BLEED) 0 else offset

    var mustFullBleed = false

    var canFullBleed = false

    private var isGalleryPost = false

    /**
     * Set in bind from the item's language. IMAGE_RIGHT uses it to put the media on the left for
     * right-to-left text.
     */
    private var layoutDirection = View.LAYOUT_DIRECTION_LTR

    private val imageOrVideoView get() =
        if (videoView.visibility == View.VISIBLE) videoView else imageView

    constructor(context: Context) : super(context) {
        View.inflate(getContext(), R.layout.carousel_item, this)
    }

    fun setIsGalleryPost(isGalleryPost: Boolean) {
        this.isGalleryPost = isGalleryPost
    }

    /**
     * Keeps the offset for the next measure and layout pass and always reports it as accepted.
     */
    override fun setTopOffset(offset: Int): Boolean {
        this.offset = offset
        return true
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun isFullBleed(): Boolean {
        return layout == ItemLayout.FULL_BLEED
    }

    /**
     * Fills every child from the item, chooses between inline video and still image, and wires the
     * video indicator. Visibility set here is only a starting point, because onMeasure can hide
     * more children once the size is known.
     */
    override fun bind(section: Section, item: FeedItem) {
        if (section == null || item == null) return
        feedItem = item
        // Resets any offset carried over from a previous item. setTopOffset sets it again for this
        // one.
        offset = 0
        smallAttributionView.bind(section, item)
        smallAttributionView.setOnClickListener {
            CommentPermissions.showOptions(
                item,
                section,
                ActivityUtil.getActivity(this),
                "layout_button",
                false
            ) }
        itemActionBar.bind(section, item)
        publisherAttributionView.bind(section, item)
        // Every text child takes the direction derived from the item's language, so a
        // right-to-left item lays out all its text the same way.
        layoutDirection = AccountUtil.getLayoutDirection(item.language)
        imageAttributionView.layoutDirection = layoutDirection
        topicTagView.layoutDirection = layoutDirection
        titleView.layoutDirection = layoutDirection
        publisherAttributionView.layoutDirection = layoutDirection
        excerptView.layoutDirection = layoutDirection
        // A missing or blank title hides the title view. onMeasure later uses the title's text
        // length to pick its text size.
        item.strippedTitle?.takeIf { it.isNotBlank() }?.let {
            titleView.setTextWithLanguage(it, item.language)
            titleView.visibility = View.VISIBLE
        } ?: run { titleView.visibility = View.GONE }
        (if (item.isSection || item.isVideo) item.description else item.strippedExcerptText)
            ?.takeIf { it.isNotBlank() }?.let {
            excerptView.setTextWithLanguage(it, item.language)
            excerptView.visibility = View.VISIBLE
        } ?: run { excerptView.visibility = View.GONE }
        // The topic tag is shown only for a link whose title is not blank.
        item.topicSectionLink?.takeIf { !it.title.isNullOrBlank() }?.let {
            topicTagView.setTopicLink(section, item, it)
            topicTagView.visibility = View.VISIBLE
        } ?: run { topicTagView.visibility = View.GONE }
        topicTagView.isSelected = true
        val inlineH264VideoItem = item.inlineH264VideoItem
        // Inline video replaces the image only when the item has an inline H.264 clip and
        // allowAutoPlay is true, which also needs the global auto-play setting. Otherwise the
        // still-image path runs.
        if (inlineH264VideoItem != null && allowAutoPlay) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // A clip URL is preferred over the full H.264 URL.
            videoView.setVideoUrl(inlineH264VideoItem.videoClipURL ?: inlineH264VideoItem.h264URL)
            // A zero width or height on the video item falls back to the still image's original
            // size. If there is no image either, no dimensions are set.
            if (inlineH264VideoItem.width != 0 && inlineH264VideoItem.height != 0) {
                videoView.setVideoDimensions(inlineH264VideoItem.width, inlineH264VideoItem.height)
            } else {
                item.availableImage?.let {
                    videoView.setVideoDimensions(it.original_width,
                        it.original_height)
                }
            }
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.visibility = View.GONE
            if (item.availableImage != null) {
                imageView.visibility = View.VISIBLE
                // The image credit is upper-cased in the default locale and hidden when it is
                // absent.
                imageAttributionView.setTextOrGone(item.imageAttribution?.uppercase(Locale.getDefault()))
                loadImages()
            } else {
                imageView.visibility = View.GONE
                imageAttributionView.visibility = View.GONE
            }
        }
        // Items with an inline H.264 or YouTube video get the ad-aware handler below. Other video
        // items open the video directly. All remaining items hide the indicator and clear its
        // listener, so no handler from an earlier bind stays attached.
        item.inlineH264OrYoutubeVideoItem?.let {
            videoIconView.visibility = View.VISIBLE
            videoIconView.setOnClickListener(
                AdVideoClickListener(
                    item,
                    section,
                    inlineH264VideoItem,
                    it
                )
            )
        } ?: run {
            if (item.isVideo) {
                videoIconView.visibility = View.VISIBLE
                videoIconView.setOnClickListener {
                    ItemActions.openVideo(
                        ActivityUtil.getActivity(this),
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
        }
    }

    /**
     * Only index 0 is forwarded, to both the action bar and the small attribution. onMeasure shows
     * at most one of the two, so the listener reaches whichever is visible; other indices are
     * ignored.
     */
    override fun setActionClickListener(index: Int, onClickListener: OnClickListener) {
        if (index == 0) {
            itemActionBar.findActionView(index)?.setOnClickListener(onClickListener)
            smallAttributionView.getActionView(index)?.setOnClickListener(onClickListener)
        }
    }

    override fun setCarouselPageActive(isActive: Boolean) {
        // Video is driven only when it is the visible media and auto-play is allowed. Becoming
        // active starts playback and becoming inactive pauses it.
        if (videoView.visibility == View.VISIBLE && allowAutoPlay) {
            videoView.setPageActive(isActive)
            videoView.setAutoPlay(isActive)
            if (isActive) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
        if (imageView.visibility == View.VISIBLE) {
            imageView.setActive(isActive)
        }
    }

    /**
     * Gallery posts ask the item for croppable images with a count of 4; other items pass just
     * their available image. When the list is empty, the media group is left as it was.
     */
    private fun loadImages() {
        val croppableImages = when {
            isGalleryPost -> feedItem.getCroppableImages(4)
            else -> listOfNotNull(feedItem.availableImage)
        }
        if (croppableImages.isNotEmpty()) {
            imageView.setImages(croppableImages, clickListener, longClickListener)
        }
    }

    /**
     * Takes the whole size from the specs and converts it to dp for the thresholds. It then
     * measures children in the chosen layout's order, passing y as the height already used, so
     * each later child gets only the space left.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val scaledWidth = MeasureSpec.getSize(widthMeasureSpec)
        val scaledHeight = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(scaledWidth, scaledHeight)
        // Density comes from the hosting activity's resources. The dp width and height feed the
        // visibility thresholds here and the text-size choice in fitTitleText.
        val screenDensity = ActivityUtil.getActivity(this).resources.displayMetrics.density
        val width = scaledWidth / screenDensity
        val height = scaledHeight / screenDensity
        val fullBleedOffset = fullBleedOffset
        // Reserves 100 dp below a gallery's media for text, for example 300 px at density 3.
        val contentOffset = (100 * screenDensity).toInt()
        val contentLength = titleView.text.length
        val image = feedItem.availableImage
        val imageWidth = image?.original_width ?: 0
        val imageHeight = image?.original_height ?: 0
        val imageContentLayoutParams =
            imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
        val topicViewLayoutParams =
            topicTagView.layoutParams as ViewGroup.MarginLayoutParams
        // Example at density 2: a 500×380 px view is 250×190 dp, which passes the width and height
        // checks. If the item has action-bar attribution, though, the height must exceed 200 dp,
        // so the action bar is hidden and the small attribution is used instead.
        val isWideEnough =
            height > 180 && width > 220 && (!getItem().hasItemActionBarAttribution() || height > 200)
        itemActionBar.visibility = when (isWideEnough) {
            true -> View.VISIBLE
            else -> View.GONE
        }
        // The small attribution stands in for the action bar on small pages, and only when it has
        // something to show.
        smallAttributionView.visibility = when {
            !isWideEnough && smallAttributionView.hasAttribution() -> View.VISIBLE
            else -> View.GONE
        }
        publisherAttributionView.visibility = when {
            isWideEnough && publisherAttributionView.text.isNotEmpty() -> View.VISIBLE
            else -> View.GONE
        }
        measureView(videoIconView, widthMeasureSpec, heightMeasureSpec)
        measureView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        measureView(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        // y starts at the top offset plus the heights of the bottom bars. onLayout pins those bars
        // to the bottom edge, so everything else must fit in what remains.
        var y =
            fullBleedOffset + BaseItemView.heightWithMargins(itemActionBar) + BaseItemView.heightWithMargins(
                smallAttributionView
            )
        if (!layoutLocked) {
            // A gallery needs at least 200 dp for media after the bars and the 100 dp text
            // reserve, otherwise it falls back to a single image and reloads. Example at density
            // 2: 900 px of height with 60 px of bars leaves 900−60−200 = 640 px, above the 400 px
            // minimum, so the gallery stays.
            if (isGalleryPost && scaledHeight - y - contentOffset < (200 * screenDensity).toInt()) {
                setIsGalleryPost(false)
                loadImages()
            }
            // Passes the height left after the bars as the layout height and the full height as
            // the screen height. Assigning the result also locks the layout.
            layout = layoutFor(
                scaledWidth,
                scaledHeight - y,
                scaledHeight,
                feedItem,
                mustFullBleed,
                canFullBleed,
                isGalleryPost
            )
        }
        when (layout) {
            // The media fills the whole view. The tag, publisher and title are measured against
            // the height left above the bars, and the image credit at its own size.
            ItemLayout.FULL_BLEED -> {
                topicViewLayoutParams.setMargins(
                    itemSpace,
                    itemSpace,
                    itemSpace,
                    0
                )
                measureView(topicTagView,
                    widthMeasureSpec,
                    heightMeasureSpec)
                y += BaseItemView.heightWithMargins(topicTagView)
                measureChildWithMargins(publisherAttributionView,
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    y)
                y += BaseItemView.heightWithMargins(publisherAttributionView)
                imageContentLayoutParams.setMargins(0, 0, 0, 0)
                imageOrVideoView.measure(MeasureSpec.makeMeasureSpec(scaledWidth,
                    MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY))
                hideVideoIconIfLarge()
                // The title gets whatever height remains after the tag and publisher lines.
                fitTitleText(width, height, scaledWidth, contentLength, scaledHeight - y)
                measureChildWithMargins(titleView,
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    y)
                measureView(imageAttributionView,
                    widthMeasureSpec,
                    heightMeasureSpec)
            }

            // The credit and publisher heights are reserved before the media, so the media's
            // AT_MOST height leaves room for them. A gallery also keeps the 100 dp text reserve.
            ItemLayout.IMAGE_TOP -> {
                topicViewLayoutParams.setMargins(
                    itemSpace,
                    itemSpace,
                    itemSpace,
                    itemSpace
                )
                measureView(topicTagView,
                    widthMeasureSpec,
                    heightMeasureSpec)
                measureView(imageAttributionView,
                    widthMeasureSpec,
                    heightMeasureSpec)
                // The topic tag adds nothing to y because onLayout draws it over the bottom edge
                // of the media.
                y += BaseItemView.heightWithMargins(imageAttributionView)
                measureChildWithMargins(publisherAttributionView,
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    y)
                y += BaseItemView.heightWithMargins(publisherAttributionView)
                imageContentLayoutParams.setMargins(0, 0, 0, 0)
                imageOrVideoView.measure(MeasureSpec.makeMeasureSpec(scaledWidth,
                    MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(if (isGalleryPost) scaledHeight - y - contentOffset else scaledHeight - y,
                        MeasureSpec.AT_MOST))
                hideVideoIconIfLarge()
                y += BaseItemView.heightWithMargins(imageOrVideoView)
                fitTitleText(width, height, scaledWidth, contentLength, scaledHeight - y)
                measureChildWithMargins(titleView,
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    y)
                // A title with no room measures to zero height. The publisher's reservation is
                // then given back and the title is measured again with that space.
                if (titleView.measuredHeight == 0) {
                    y -= BaseItemView.heightWithMargins(publisherAttributionView)
                    publisherAttributionView.visibility = View.GONE
                    measureChildWithMargins(titleView,
                        widthMeasureSpec,
                        0,
                        heightMeasureSpec,
                        y)
                }
                y += BaseItemView.heightWithMargins(titleView)
                // The excerpt stays only if the height left exceeds its minimum lines. For
                // example, 20 px lines with minLines 3 need more than 60 px.
                if (scaledHeight - y > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setCornerExclusion(null, 0, 0)
                    measureChildWithMargins(excerptView,
                        widthMeasureSpec,
                        0,
                        heightMeasureSpec,
                        y)
                } else {
                    excerptView.visibility = View.GONE
                }
            }

            // The tag and title span the full width. The media then sits beside the publisher and
            // excerpt, and the excerpt flows around it.
            ItemLayout.IMAGE_RIGHT -> {
                topicViewLayoutParams.setMargins(
                    itemSpace,
                    itemSpace,
                    itemSpace,
                    0
                )
                measureView(topicTagView,
                    widthMeasureSpec,
                    heightMeasureSpec)
                y += BaseItemView.heightWithMargins(topicTagView)
                fitTitleText(width, height, scaledWidth, contentLength, scaledHeight - y)
                measureChildWithMargins(titleView,
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    y)
                y += BaseItemView.heightWithMargins(titleView)
                // The gap between text and media sits on the side that faces the text, so it flips
                // with the text direction.
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    imageContentLayoutParams.setMargins(
                        itemSpace,
                        itemSpace,
                        0,
                        0
                    )
                } else {
                    imageContentLayoutParams.setMargins(
                        0,
                        itemSpace,
                        itemSpace,
                        0
                    )
                }
                // The media starts at half the width minus margins and shrinks to keep the image's
                // aspect ratio within the height left. Example: 600 px wide with a 24 px margin
                // gives 288 px. A 400×300 image at that width is 216 px tall, so with 180 px left
                // the width becomes 400×180/300 = 240 px.
                val imageAvailableHeight =
                    scaledHeight - y - imageContentLayoutParams.topMargin - imageContentLayoutParams.bottomMargin
                var imageAvailableWidth =
                    (scaledWidth - imageContentLayoutParams.leftMargin - imageContentLayoutParams.rightMargin) / 2
                if (imageAvailableWidth * imageHeight / imageWidth > imageAvailableHeight) {
                    imageAvailableWidth = imageWidth * imageAvailableHeight / imageHeight
                }
                var excerptOffset = 0
                // Items in the same carousel share the first measured image width
                if (commonImageWidth != 0) {
                    imageAvailableWidth = commonImageWidth
                }
                // Media narrower than 100 px is dropped, and the publisher and excerpt then take
                // the full width.
                if (imageAvailableWidth > 100) {
                    measureChildWithMargins(imageAttributionView,
                        MeasureSpec.makeMeasureSpec(imageAvailableWidth,
                            MeasureSpec.AT_MOST),
                        0,
                        heightMeasureSpec,
                        y)
                    imageOrVideoView.measure(
                        MeasureSpec.makeMeasureSpec(imageAvailableWidth,
                            MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(imageAvailableHeight - BaseItemView.heightWithMargins(
                            imageAttributionView),
                            MeasureSpec.AT_MOST))
                    hideVideoIconIfLarge()
                    // The media's width with margins is passed as used width to the publisher and
                    // sets the excerpt's cut-out width.
                    excerptOffset = BaseItemView.widthWithMargins(imageOrVideoView)
                    commonImageWidth = imageOrVideoView.measuredWidth
                } else {
                    imageOrVideoView.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                }
                measureChildWithMargins(publisherAttributionView,
                    widthMeasureSpec,
                    excerptOffset,
                    heightMeasureSpec,
                    y)
                y += BaseItemView.heightWithMargins(publisherAttributionView)
                if (scaledHeight - y > excerptView.lineHeight * excerptView.minLines) {
                    // The excerpt keeps its top-right corner clear. The width argument is the text
                    // width left beside the media, and the height is how far the media and its
                    // credit reach below the publisher line.
                    val expectedExcerptHeight = BaseItemView.heightWithMargins(imageOrVideoView) + BaseItemView.heightWithMargins(
                        imageAttributionView) - BaseItemView.heightWithMargins(publisherAttributionView)
                    val layoutParams = excerptView.layoutParams as ViewGroup.MarginLayoutParams
                    excerptView.setCornerExclusion(FLStaticTextView.Corner.TOP_RIGHT, scaledWidth - excerptOffset - layoutParams.leftMargin - layoutParams.rightMargin, expectedExcerptHeight)
                    measureChildWithMargins(excerptView,
                        widthMeasureSpec,
                        0,
                        heightMeasureSpec,
                        y)
                } else {
                    excerptView.visibility = View.GONE
                }
            }

            // The publisher and title come first, then the topic tag only if it still fits, and
            // the excerpt last.
            ItemLayout.NO_IMAGE -> {
                videoIconView.visibility = View.GONE
                measureChildWithMargins(publisherAttributionView,
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    y)
                y += BaseItemView.heightWithMargins(publisherAttributionView)
                fitTitleText(width, height, scaledWidth, contentLength, scaledHeight - y)
                measureChildWithMargins(titleView,
                    widthMeasureSpec,
                    0,
                    heightMeasureSpec,
                    y)
                y += BaseItemView.heightWithMargins(titleView)
                topicViewLayoutParams.setMargins(
                    itemSpace,
                    itemSpace,
                    itemSpace,
                    0
                )
                measureView(topicTagView,
                    widthMeasureSpec,
                    heightMeasureSpec)
                val topicViewHeight = BaseItemView.heightWithMargins(topicTagView)
                val yWithTopic = y + topicViewHeight
                // onLayout puts the tag above the title, so hiding it moves everything up by its
                // height.
                if (yWithTopic > scaledHeight) {
                    topicTagView.visibility = View.GONE
                } else {
                    y = yWithTopic
                }
                val heightLeft = scaledHeight - y
                if (heightLeft > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setCornerExclusion(null, 0, 0)
                    measureChildWithMargins(excerptView,
                        widthMeasureSpec,
                        0,
                        heightMeasureSpec,
                        y)
                } else {
                    // With no room for the excerpt, a visible tag is dropped if that frees enough
                    // height, and the excerpt is measured from where the tag would have started.
                    // Example: 40 px left, a 30 px tag and an excerpt needing 60 px gives 40 + 30
                    // = 70 > 60, so the tag goes.
                    val expectedExcerptHeight =
                        excerptView.lineHeight * excerptView.minLines
                    if (topicTagView.visibility == View.VISIBLE && heightLeft + topicViewHeight > expectedExcerptHeight) {
                        topicTagView.visibility = View.GONE
                        excerptView.setCornerExclusion(null, 0, 0)
                        measureChildWithMargins(excerptView,
                            widthMeasureSpec,
                            0,
                            heightMeasureSpec,
                            y - topicViewHeight)
                    } else { excerptView.visibility = View.GONE }
                }
            }

        }
    }

    /**
     * Hides the play indicator when it would cover more than 80% of the media's measured width or
     * height. For example, a 120 px icon on 140 px media exceeds the 112 px limit.
     */
    private fun hideVideoIconIfLarge() {
        if (videoIconView.visibility == View.GONE) {
            return
        }
        val contentViewWidth = imageOrVideoView.getMeasuredWidth()
        val contentViewHeight = imageOrVideoView.getMeasuredHeight()
        val videoIconViewWidth = videoIconView.getMeasuredWidth()
        val videoIconViewHeight = videoIconView.getMeasuredHeight()
        if (videoIconViewWidth > contentViewWidth * 0.8f || videoIconViewHeight.toFloat() > contentViewHeight * 0.8f) {
            videoIconView.visibility = View.GONE
        }
    }

    /**
     * Starts from a size chosen by the view's dp size: small under 230 dp wide or 130 dp high,
     * medium under 370 dp high, large otherwise. It steps down one size at a time until
     * FLTextUtil.textFits accepts the text within the margins and the pixel height left, and the
     * small size always ends the loop.
     */
    private fun fitTitleText(scaledWidth: Float, scaledHeight: Float, scaledWidthPixels: Int, scaledTextLength: Int, scaledHeightPixels: Int) {
        var textSizeRes = when {
            scaledWidth < 230 || scaledHeight < 130 -> R.dimen.title_text_size_small
            scaledHeight < 370 -> R.dimen.title_text_size_medium
            else -> R.dimen.title_text_size_large
        }
        var titleTextSize = ActivityUtil.getActivity(this).resources.getDimensionPixelSize(textSizeRes)
        val layoutParams = titleView.layoutParams as ViewGroup.MarginLayoutParams
        val width = scaledWidthPixels - layoutParams.leftMargin - layoutParams.rightMargin
        // Step the title size down until the text fits or the smallest size is reached
        while (true) {
            if (textSizeRes == R.dimen.title_text_size_small || FLTextUtil.textFits(1.8,
                    width,
                    scaledHeightPixels,
                    scaledTextLength,
                    titleView.maxLines,
                    titleTextSize,
                    titleView.textPaint)
            ) {
                break
            }
            if (textSizeRes == R.dimen.title_text_size_large) {
                textSizeRes = R.dimen.title_text_size_medium
            } else if (textSizeRes == R.dimen.title_text_size_medium) {
                textSizeRes = R.dimen.title_text_size_small
            }
            titleTextSize = ActivityUtil.getActivity(this).resources.getDimensionPixelSize(textSizeRes)
        }
        // After the loop, textSizeRes holds the chosen size, which is applied in pixels.
        titleView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            ActivityUtil.getActivity(this).resources.getDimensionPixelSize(textSizeRes))
    }

    /**
     * Places the bottom bars at the bottom edge first; bottom is then the top of those bars. The
     * other children are placed at the sizes from onMeasure, in the chosen layout's order.
     */
    override fun onLayout(changed: Boolean, left: Int, t: Int, right: Int, b: Int) {
        val fullBleedOffset = fullBleedOffset
        val width = right - left
        val height = b - t
        val bottom = height - BaseItemView.layoutBottom(smallAttributionView, height, 0, width, Gravity.CENTER) - BaseItemView.layoutBottom(itemActionBar, height, 0, width, Gravity.CENTER)
        when (layout) {
            // The publisher, title and topic tag stack upward from the bars over the media, and
            // the image credit is pinned to the bottom end corner.
            ItemLayout.FULL_BLEED -> {
                BaseItemView.layoutCentered(imageOrVideoView, 0, fullBleedOffset, width, height)
                BaseItemView.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                val publisherTop = bottom - BaseItemView.layoutBottom(publisherAttributionView, bottom, 0, width, Gravity.START)
                val titleTop = publisherTop - BaseItemView.layoutBottom(titleView, publisherTop, 0, width, Gravity.START)
                BaseItemView.layoutBottom(topicTagView, titleTop, 0, width, Gravity.START)
                BaseItemView.layoutBottom(imageAttributionView, height, 0, width, Gravity.END)
            }

            ItemLayout.IMAGE_TOP -> {
                // y becomes the bottom of the media. The credit, title, publisher and excerpt then
                // follow it downward in that order.
                var y = fullBleedOffset + BaseItemView.layoutTop(imageOrVideoView, fullBleedOffset, 0, width, Gravity.CENTER)
                BaseItemView.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                BaseItemView.layoutBottom(topicTagView, y, 0, width, Gravity.START)
                y += BaseItemView.layoutTop(imageAttributionView, y, 0, width, Gravity.END)
                y += BaseItemView.layoutTop(titleView, y, 0, width, Gravity.START)
                y += BaseItemView.layoutTop(publisherAttributionView, y, 0, width, Gravity.START)
                BaseItemView.layoutTop(excerptView, y, 0, width, Gravity.START)
            }

            ItemLayout.IMAGE_RIGHT -> {
                var y = fullBleedOffset + BaseItemView.layoutTop(topicTagView, fullBleedOffset, 0, width, Gravity.START)
                y += BaseItemView.layoutTop(titleView, y, 0, width, Gravity.START)
                // The media goes on the left for right-to-left text and on the right otherwise. It
                // runs from y down to the top of the bars, with its credit placed just below it.
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    BaseItemView.layoutLeft(imageOrVideoView, 0, y, bottom, Gravity.TOP)
                } else {
                    BaseItemView.layoutRight(imageOrVideoView, width, y, bottom, Gravity.TOP)
                }
                BaseItemView.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                BaseItemView.layoutTop(imageAttributionView, y + BaseItemView.heightWithMargins(imageOrVideoView), 0, width, Gravity.END)
                // The publisher and excerpt start at the title's bottom, beside the media.
                y += BaseItemView.layoutTop(publisherAttributionView, y, 0, width, Gravity.START)
                BaseItemView.layoutTop(excerptView, y, 0, width, Gravity.START)
            }

            ItemLayout.NO_IMAGE -> {
                var y = fullBleedOffset + BaseItemView.layoutTop(topicTagView, fullBleedOffset, 0, width, Gravity.START)
                y += BaseItemView.layoutTop(titleView, y, 0, width, Gravity.START)
                y += BaseItemView.layoutTop(publisherAttributionView, y, 0, width, Gravity.START)
                BaseItemView.layoutTop(excerptView, y, 0, width, Gravity.START)
            }

        }
    }

    override fun getView(): CarouselItemView {
        return this
    }

    /**
     * Layouts ordered from text only to media under the whole view.
     */
    enum class ItemLayout {
        NO_IMAGE, IMAGE_RIGHT, IMAGE_TOP, FULL_BLEED
    }

    /**
     * Handles taps on the video indicator for items with inline H.264 or YouTube video. It records
     * ad tracking, opens the item, and then opens the video after a 500 ms delay.
     */
    private inner class AdVideoClickListener(private val feedItem: FeedItem, private val section: Section, private val inlineH264VideoItem: FeedItem?, private val inlineH264OrYoutubeVideoItem: FeedItem) : OnClickListener {
        override fun onClick(view: View) {
            // Each tracking step runs only when its value is present: the tap-to-expand URL, the
            // click value, and the parent group's native custom template ad.
            feedItem.adMetricValues?.tap_to_expand?.let {
                AdTracker.sendTrackingUrl(it,
                    feedItem.flintAd,
                    true,
                    false) }
            feedItem.clickValue?.let {
                AdTracker.trackClick(it, feedItem.clickTrackingUrls, feedItem.flintAd, false)
            }
            feedItem.parentGroup?.dfpNativeCustomTemplateAd?.let {
                it.performClick("collection")
            }
            // When toValidItem returns null, the item click is skipped but the delayed video still
            // opens.
            feedItem.toValidItem()?.let { item ->
                ItemClickHandler.handleClick(
                    item,
                    section = section,
                    index = 0,
                    activity = ActivityUtil.getActivity(this@CarouselItemView),
                    v = this@CarouselItemView,
                    inBackground = false,
                    usageNavFrom = "layout_video_indicator"
                )
            }
            FlipboardManager.instance.postDelayed(500L) {
                // Items with a flint ad open the ad video with the H.264 URL. The flag passed is
                // true when the image's aspect ratio is below 1 and false when there is no image.
                // Other items open the inline or YouTube video, like the plain video path in bind.
                if (feedItem.flintAd != null) {
                    ItemActions.openAdVideo(
                        ActivityUtil.getActivity(this@CarouselItemView),
                        inlineH264VideoItem?.h264URL,
                        feedItem.metricValues,
                        feedItem.availableImage?.aspectRatio()?.let { it < 1 } ?: false,
                        section
                    )
                } else {
                    ItemActions.openVideo(
                        ActivityUtil.getActivity(this@CarouselItemView),
                        section.sectionId,
                        feedItem.idString,
                        inlineH264OrYoutubeVideoItem,
                        feedItem.articleUrl,
                        "layout_video_indicator",
                        false
                    )
                }
            }
        }
    }

    /**
     * layoutFor picks a layout from the space left after the bars (width and height), the full
     * height, and the item's main image.
     */
    companion object {
        // Picks a layout from the available size (px) and the item's main image
        fun layoutFor(width: Int, height: Int, screenHeight: Int, item: FeedItem?, mustFullBleed: Boolean, canFullBleed: Boolean, isGalleryPost: Boolean): ItemLayout {
            if (item == null) {
                return ItemLayout.NO_IMAGE
            }
            val density = FlipboardManager.instance.appContext.resources.displayMetrics.density
            val widthDp = (width / density).toInt()
            val heightDp = (height / density).toInt()
            // Gallery and video items always get IMAGE_TOP, even with mustFullBleed set or no
            // image.
            if (isGalleryPost || item.isVideo) {
                return ItemLayout.IMAGE_TOP
            }
            if (mustFullBleed) {
                return ItemLayout.FULL_BLEED
            }
            val image = item.availableImage
            // 21000 dp² is the smallest area for any image layout, for example 150×140 dp.
            if (image == null || width == 0 || height == 0
                || widthDp * heightDp < 21000
            ) {
                return ItemLayout.NO_IMAGE
            }
            val origWidth = image.original_width
            val origHeight = image.original_height
            if (origWidth == 0 || origHeight == 0) {
                return ItemLayout.NO_IMAGE
            }
            val screenHeightDp = (screenHeight / density).toInt()
            // Example at density 2 with a 600 px width: a 1200×1600 image scales to 800 px, which
            // is 400 dp tall.
            val heightAfterScaled = origHeight / origWidth.toFloat() * width
            val scaledHeightDp = heightAfterScaled / density
            val tooWideGraphic = image.isGraphic && item.inlineH264VideoItem == null
            // Full bleed needs three things: the scaled image taller than 70% of the screen height
            // in dp, an original width above the dp width divided by 1.3, and no graphic image
            // unless there is inline video. Continuing the example with a 1100 px (550 dp) screen:
            // 400/550 ≈ 0.73, so FULL_BLEED is chosen when canFullBleed is set.
            if (canFullBleed && scaledHeightDp / screenHeightDp > 0.7 && origWidth > widthDp / 1.3 && !tooWideGraphic) {
                return ItemLayout.FULL_BLEED
            }
            val heightForTextAfterScaled = ((height - heightAfterScaled) / density).toInt()
            val strippedTitle = item.strippedTitle
            // A rough title height in dp: 40 for titles over 3 characters, 80 for titles over 30,
            // and 0 otherwise.
            var heightEstimate = 0
            if (strippedTitle != null) {
                if (strippedTitle.length > 3) {
                    heightEstimate = 40
                }
                if (strippedTitle.length > 30) {
                    heightEstimate += 40
                }
            }
            // A landscape image wide enough for the view goes on top when more dp than the title
            // estimate remain below the scaled image.
            if (heightForTextAfterScaled > heightEstimate && origWidth > origHeight && origWidth > widthDp / 1.3) {
                return ItemLayout.IMAGE_TOP
            }
            // Otherwise the image goes right only if the height is at least 180 dp and a
            // full-height image would fill more than half the width. Example: 200 dp high, 300 dp
            // wide and a 4:3 image give 200×1.33/300 ≈ 0.89, so IMAGE_RIGHT.
            return if (heightDp < 180 || heightDp * (origWidth / origHeight.toFloat()) / widthDp <= 0.5f) {
                ItemLayout.NO_IMAGE
            } else {
                ItemLayout.IMAGE_RIGHT
            }
        }
    }
}
