package flipboard.gui.section.cover

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import flipboard.app.R
import core.util.ViewUtils
import flipboard.toolbox.getColorCompat
import core.toolbox.rx.LifecycleUtils
import flipboard.toolbox.rx.SimpleObserver
import flipboard.activities.FlipboardActivity
import flipboard.gui.BaseItemView
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.ToastHelper
import flipboard.gui.bindView
import flipboard.gui.board.BoardMagazineDialogs
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.AuthorAvatars
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.item.FeedItemView
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getConfigSetting
import flipboard.util.CommentPermissions
import flipboard.util.FlipboardNavigator
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * A view showing summary information about a [Section].
 */
class SectionCover(context: Context, attrs: AttributeSet) : BaseItemView(context, attrs), FeedItemView {
    /**
     * Child views bound by id; onMeasure and onLayout size and place each one by hand.
     */
    private val backgroundImageView: FLMediaView by bindView(R.id.section_cover_background_image)
    private val bottomGradient: View by bindView(R.id.section_cover_bottom_gradient)
    private val titleTextView: TextView by bindView(R.id.section_cover_title)
    private val subtitleTextView: TextView by bindView(R.id.section_cover_subtitle)
    private val contributorInfo: View by bindView(R.id.section_cover_contributor_info)
    private val authorTextView: TextView by bindView(R.id.section_cover_author_avatars)
    private val contributorAvatars: OverlappingFacePileView by bindView(R.id.section_cover_contributor_avatars)
    private val inviteButton: View by bindView(R.id.section_cover_invite_button)
    private val infoTextView: TextView by bindView(R.id.section_cover_info)
    private val metricBar: MetricBar by bindView(R.id.section_cover_metrics)
    private val privacyIcon: View by bindView(R.id.section_cover_privacy_icon)

    /**
     * Set by bind and read by the invite, contributor and background logic; stays null until bind
     * runs.
     */
    private var section: Section? = null
    /**
     * Updated by updateContributors; the contributorInfo click handler reads it to choose between
     * the contributor list and the profile section.
     */
    private var contributorCount: Int = 0
    /**
     * The item passed to bind, or the section's own cover item; it supplies the title, background
     * and metrics, and getItem returns it.
     */
    private var coverItem: FeedItem? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The listener is set here, but updateContributors decides whether the button is shown.
        inviteButton.setOnClickListener {
            shareSection()
        }

        metricBar.unselectedTextColor = context.getColorCompat(R.color.text_body)
        bottomGradient.background = AuthorAvatars.createGradient(context.getColorCompat(R.color.black), 8, 80)
        contributorAvatars.setAvatarSize(resources.getDimensionPixelSize(R.dimen.author_profile_image_size))
    }

    /**
     * Contributor updates only start if bind ran before the view was attached, because both
     * section and coverItem must be non-null.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val section = section
        if (section != null && coverItem != null) {
            // Keeps only ContributorsLoaded events for this section and turns each into a
            // contributor list. distinctUntilChanged skips lists equal to the last one. Results
            // move to the main thread because updateContributors changes views, and the
            // subscription is tied to this view's lifecycle.
            Section.eventBus.events()
                .filter { sectionChangeEvent -> sectionChangeEvent is Section.SectionChange.ContributorsLoaded && sectionChangeEvent.section.isSameSection(section) }
                .compose(LifecycleUtils.bindToLifecycle(this))
                .map { sectionChangeEvent -> AuthorAvatars.getContributors(sectionChangeEvent.section, coverItem) }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { contributors -> updateContributors(contributors) }
                .subscribe(SimpleObserver())
            // Runs after the subscription is in place, so a ContributorsLoaded event it triggers
            // reaches the observer above.
            section.loadContributors()
        }
    }

    private fun shareSection() {
        val section = this.section
        // The cast throws if the view is not hosted in a FlipboardActivity.
        val activity = context as FlipboardActivity
        val user = FlipboardManager.instance.user.getAccount("flipboard")
        val magazineTitle = section?.title
        // The error toast shows only when the section, the "flipboard" account or the title is
        // missing; failures later in the chain do not reach it.
        if (section != null && user != null && magazineTitle != null) {
            // Loads the table-of-contents section first, because its root topic id is passed to
            // getInviteLinks.
            BoardMagazineDialogs.loadTocSection(section.remoteId)
                .flatMap({ it ->
                    val tocSection = it.get()
                    FlipboardManager.instance.magazineService.getInviteLinks(activity, section.remoteId, section.title, section.imageUrl, true, tocSection?.rootTopic?.remoteid)
                }).doOnNext({
                    // The pair holds the invite link first and the comment link second.
                    val inviteUri = it.first
                    val commentLink = it.second
                    // Keep the invite button out of the screenshot
                    inviteButton.setVisibility(View.INVISIBLE)
                    // The capture runs while the button is INVISIBLE. INVISIBLE keeps its space,
                    // so the layout does not shift in the screenshot.
                    val screenshotUri = CommentPermissions.captureScreenshot(activity)
                    inviteButton.setVisibility(View.VISIBLE)
                    CommentPermissions.showInviteDialog(activity, user.name, magazineTitle, inviteUri, commentLink, screenshotUri, section.remoteId, section.sectionType, "magazine_cover")
                })
                .compose(LifecycleUtils.bindToLifecycle(this))
                .subscribe(SimpleObserver())
        } else {
            ToastHelper.showError(activity, activity.getString(R.string.magazine_share_magazine_fail))
        }
    }

    private fun updateContributors(contributors: List<Contributor>) {
        // With several contributors the text is tried with 3, then 2, then 1 names, keeping the
        // first that fits. Example: 16px padding makes avatarsWidth 32. On a 1080px screen, a
        // 3-name text of 1100px fails (1132), and a 2-name text of 900px fits (932). If none fits,
        // the 1-name text remains.
        if (contributors.size > 1) {
            val avatarsWidth = resources.getDimensionPixelSize(R.dimen.section_cover_horizontal_padding) * 2
            // Kept INVISIBLE while the trial texts are set and measured, then shown at the end.
            authorTextView.visibility = View.INVISIBLE
            for (i in 3 downTo 1) {
                authorTextView.text = AuthorAvatars.contributorsText(contributors, i)
                // UNSPECIFIED specs give the text's natural one-line width, not a width clipped by
                // a parent.
                authorTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                if (authorTextView.measuredWidth + avatarsWidth < ViewUtils.getScreenWidth()) {
                    break
                }
            }
            authorTextView.visibility = View.VISIBLE
        } else {
            ViewUtils.updateText(authorTextView, AuthorAvatars.contributorsText(contributors, 1))
        }
        var showInviteButton = false

        val section = this.section
        // The invite button shows only for magazines. It appears when the user owns the section,
        // or when the user is the magazine target and contributors may invite others.
        if (section != null && section.isMagazine) {
            val magazineTarget = section.meta.magazineTarget
            val allowedToInvite = magazineTarget != null && FlipboardManager.instance.user.isMagazineTarget(magazineTarget) && section.meta.magazineContributorsCanInviteOthers
            showInviteButton = section.isOwnedBy(FlipboardManager.instance.user) || allowedToInvite
        }
        inviteButton.setVisibility(if (showInviteButton) View.VISIBLE else View.GONE)

        this.contributorCount = contributors.size

        contributorAvatars.visibility = View.VISIBLE
        // Mapped before take(5), so the face pile shows at most the first five contributors.
        val facePileItems = contributors.map {
            OverlappingFacePileView.Face(it.name, it.image?.smallestAvailableUrl)
        }.take(5)
        contributorAvatars.setFacePileList(facePileItems)
    }

    override fun bind(section: Section, item: FeedItem) {
        if (section == null) {
            return
        }
        this.section = section
        // Stored before anything else so the metric callback, the click handler and
        // onAttachedToWindow can all read it.
        this.coverItem = item ?: section.coverItem

        privacyIcon.setVisibility(if (section.isPublicMagazine) View.GONE else View.VISIBLE)

        val coverItem = this.coverItem

        if (coverItem != null) {
            setBackgroundImageView(coverItem)
            // Cached metrics are used unless shouldFetchActivity says they are stale at the
            // current time. Otherwise they are fetched by activity id. If they are stale and there
            // is no activity id, the metric bar is left unchanged.
            if (coverItem.commentary.profileMetrics != null && !coverItem.shouldFetchActivity(System.currentTimeMillis())) {
                val metrics = coverItem.commentary.profileMetrics
                updateMetrics(metrics)

            } else if (coverItem.itemActivityId != null) {
                FlipboardManager.instance.fetchCommentary(listOf(coverItem.itemActivityId)) { item ->
                    val metrics = item.profileMetrics ?: return@fetchCommentary
                    FlipboardManager.instance.postOnMainThread(Runnable {
                        updateMetrics(metrics)
                    })
                }
            }

            setTitleText(coverItem.title)
            ViewUtils.updateText(subtitleTextView, coverItem.description)
        }
        contributorInfo.setOnClickListener {
            // contributorCount is read when the click happens, so it reflects the most recent
            // updateContributors call. It is not fixed at bind time.
            if (contributorCount > 1) {
                // More than 1 contributor, show the section's contributors
                if (!section.contributors.isNullOrEmpty()) {
                    FlipboardNavigator.showMagazineContributors(context, section.remoteId, "magazine_cover")
                }
            } else {
                // Otherwise show the profile section
                val profileSectionLink = section.meta.profileSectionLink
                if (profileSectionLink != null) {
                    SectionNavigator.fromSectionLink(profileSectionLink).open(context, "magazine_cover")
                }
            }
        }
    }

    /**
     * At most four metrics are shown. For example, six metrics give the first four, and two give
     * both.
     */
    private fun updateMetrics(metrics: List<Metric>) {
        val metricCount = Math.min(4, metrics.size)
        metricBar.setMetrics(metrics.subList(0, metricCount)) { false }
    }

    /**
     * A cover has no pages or actions, so index changes are never handled and
     * setActionClickListener ignores its arguments.
     */
    override fun onIndexChanged(index: Int): Boolean {
        return false
    }

    override fun setActionClickListener(index: Int, onClickListener: OnClickListener) {
    }

    override fun getView(): View {
        return this
    }

    /**
     * The image source is chosen in this order: the main item's available image, the item's
     * coverImage, an item with an image from the section's items, and finally the configured
     * default magazine image. Only the first three set the info text.
     */
    private fun setBackgroundImageView(item: FeedItem) {
        val loader: ImageLoader.Request
        val mainItem = item.mainItem
        val availableImage = mainItem?.availableImage
        if (mainItem != null && availableImage != null) {
            loader = ImageLoader.with(context).load(availableImage)
            setInfoText(mainItem)
        } else if (item.coverImage != null) {
            loader = ImageLoader.with(context).load(item.coverImage)
            setInfoText(item)
        } else {
            // The search draws only from the section's own items, so it needs bind to have set
            // section.
            val profileItem = AuthorAvatars.findItemWithImage(section?.items, 10)
            if (profileItem != null) {
                loader = ImageLoader.with(context).load(profileItem.availableImage)
                setInfoText(profileItem)
            } else {
                loader = ImageLoader.with(context).loadUrl(getConfigSetting().getDefaultMagazineImageURLString())
            }
        }

        loader.into(backgroundImageView)
    }

    private fun setInfoText(item: FeedItem) {
        val infoText = AuthorAvatars.getInfoText(item)
        ViewUtils.updateText(infoTextView, infoText)
        // A listener is attached only when the item has a source URL. Otherwise any listener set
        // by an earlier bind stays on infoTextView.
        item.sourceURL?.let {
            infoTextView.setOnClickListener(InfoClickListener(it, this))
        }
    }

    private fun setTitleText(title: String?) {
        if (title.isNullOrBlank()) {
            titleTextView.setVisibility(View.GONE)
        } else {
            // 32dp of padding on each side. The maximum size comes from a pixel dimension
            // converted to dp and applied as sp. The minimum is 85% of it, so a max of 40 gives a
            // min of 34.
            val paddedSpacing = ViewUtils.dpToPx(32f, context).toInt() * 2
            val maxFontSize = ViewUtils.pxToDp(resources.getDimensionPixelSize(R.dimen.section_cover_title_max_font_size), context)
            val minFontSize = (maxFontSize * 0.85f).toInt()
            val maxTitleWidth = ViewUtils.getScreenWidth()
            titleTextView.setVisibility(View.INVISIBLE)
            titleTextView.setText(title)
            // Shrink the font until the title fits on one line
            for (fontSize in maxFontSize downTo minFontSize) {
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.toFloat())
                titleTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                if (titleTextView.measuredWidth + paddedSpacing < maxTitleWidth) {
                    break
                } else {
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxFontSize.toFloat())
                }
            }
            titleTextView.setVisibility(View.VISIBLE)
        }
    }

    override fun supportsActions(): Boolean {
        return false
    }

    override fun getItem(): FeedItem? {
        return coverItem
    }

    /**
     * The background fills the whole view, and the gradient sits flush against the bottom edge at
     * its measured height.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        backgroundImageView.layout(0, 0, r - l, b - t)
        bottomGradient.layout(0, b - t - bottomGradient.getMeasuredHeight(), r - l, b - t)

        val parentRight = r - l - paddingRight

        // Increment as all views are layed out from top to bottom
        var textBottom: Int = 0

        // Start at top
        textBottom += BaseItemView.layoutChildTop(titleTextView, textBottom, paddingLeft, parentRight, Gravity.START)
        textBottom += BaseItemView.layoutChildTop(subtitleTextView, textBottom, paddingLeft, parentRight, Gravity.START)
        textBottom += BaseItemView.layoutChildTop(contributorInfo, textBottom, paddingLeft, parentRight, Gravity.START)
        // Start at bottom
        textBottom = b - t - paddingBottom
        // Reverse increment now, as they are laid out from bottom to top
        textBottom -= BaseItemView.layoutChildBottom(infoTextView, textBottom, paddingLeft, parentRight, Gravity.CENTER_HORIZONTAL)
        // The metric bar and the privacy icon share the same bottom line, with the bar at the
        // start and the icon at the end.
        BaseItemView.layoutChildBottom(metricBar, textBottom, paddingLeft, parentRight, Gravity.START)
        BaseItemView.layoutChildBottom(privacyIcon, textBottom, paddingLeft, parentRight, Gravity.END)
    }

    /**
     * The view takes the full size offered by both specs, whatever its children need.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec))
        measureChildWithMargins(backgroundImageView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(bottomGradient, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(titleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(contributorInfo, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(infoTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(privacyIcon, widthMeasureSpec, 0, heightMeasureSpec, 0)
        // The privacy icon's width with margins counts as used width, so the metric bar is
        // measured in the space left beside it. For that reason the icon must be measured first.
        measureChildWithMargins(metricBar, widthMeasureSpec, BaseItemView.getMeasuredWidthWithMargins(privacyIcon), heightMeasureSpec, 0)
    }
}
