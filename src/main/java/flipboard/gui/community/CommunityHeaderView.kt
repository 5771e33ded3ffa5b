/*
 * Renders one follow-discovery row: an avatar at the start, a title with a subtitle beneath it,
 * and a follow button at the end. onMeasure sizes the avatar and button first and gives the text
 * views whatever width is left; onLayout then places them using the extents that BaseItemView's
 * placement helpers return. A row can be filled from a ConfigSection through setItem, which
 * resolves a Section and delegates to bind, or from a FeedItem through bindFeedItem, which hides
 * the avatar. In both paths the follow button and row click are wired only when a Section exists,
 * and clicking follow calls onFollow with this view.
 */
package flipboard.gui.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.gui.BaseItemView
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AuthorAvatars
import flipboard.gui.section.SectionNavigator
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.toRecommendedItemFormattedTitle
import flipboard.app.R
import flipboard.toolbox.TextFormatter
import flipboard.toolbox.setTextOrGone
import java.util.Locale

class CommunityHeaderView(context: Context) : BaseItemView(context) {

    private val titleView: TextView by bindView(R.id.follow_discovery_title)
    private val subtitleView: TextView by bindView(R.id.follow_discovery_subtitle)
    private val avatarView: FLMediaView by bindView(R.id.follow_discovery_avatar)
    private val followButton: FollowButton by bindView(R.id.follow_discovery_follow_button)
    private val avatarSize: Int by bindDimen(R.dimen.follow_discovery_avatar_size)
    private val borderThicknessPx: Int by bindDimen(R.dimen.avatar_border_thickness)
    /**
     * Set by the owner before binding; the follow button's click listener invokes it with this
     * view.
     */
    var onFollow: ((CommunityHeaderView) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.follow_discovery_item, this)
    }

    /**
     * Bounds are in this view's own coordinates, inset by padding. The avatar's returned extent
     * added to l gives the left edge for both text views, and the title's extent added to t gives
     * the subtitle's top.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val l = paddingLeft
        val r = right - left - paddingRight
        val t = paddingTop
        val b = bottom - top - paddingBottom
        with(BaseItemView) {
            val afterAvatar = l + placeStart(avatarView, l, t, b, Gravity.TOP)
            val afterTitle = t + placeBlock(titleView, t, afterAvatar, r, Gravity.LEFT)
            placeBlock(subtitleView, afterTitle, afterAvatar, r, Gravity.LEFT)
            placeEnd(followButton, r, t, b, Gravity.TOP)
        }
    }

    /**
     * The avatar and follow button are measured first, so their margin widths can be reserved as
     * widthUsed. Height is padding plus the tallest of the avatar, title plus subtitle, and the
     * button; for example avatar 48, title 20 and subtitle 16 (36), button 32 gives 48 plus
     * padding.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureSize(avatarView, widthMeasureSpec, heightMeasureSpec)
        measureSize(followButton, widthMeasureSpec, heightMeasureSpec)
        val widthUsed = BaseItemView.run { marginWidth(avatarView) + marginWidth(followButton) }
        measureChildWithMargins(titleView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0)
        val h = paddingTop + paddingBottom + Math.max(
            BaseItemView.marginHeight(avatarView),
            Math.max(BaseItemView.marginHeight(titleView) + BaseItemView.marginHeight(subtitleView), BaseItemView.marginHeight(followButton))
        )
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h)
    }

    /**
     * A null remoteid gives no Section, so bind leaves the follow button and click unset. A
     * section the user already has is reused before a new one is built from the config.
     */
    fun setItem(configSection: ConfigSection) {
        val serviceSection = configSection.remoteid?.toString()?.let { sectionId ->
            FlipboardManager.instance.user.findSectionById(sectionId) ?: Section(configSection)
        }
        bind(configSection.title, configSection.description, configSection.imageURL, serviceSection, null)
    }

    /**
     * followerCount defaults to 0, which adds no count text. With 1 follower the one_follower
     * string is used; with 5 followers and description "Tech" the subtitle is the formatted count,
     * the separator, then "Tech"; with a blank description it is the count alone.
     */
    fun bind(title: String?, description: String?, imageUrl: String?,
             section: Section?, feedSection: Section?,
             followerCount: Int = 0) {
        titleView.text = title
        var subtitleText = description
        if (followerCount > 0) {
            val countText = if (followerCount == 1)
                context.getString(R.string.one_follower)
            else
                TextFormatter.format(context.getString(R.string.follower_count_format), followerCount)
            subtitleText = if (subtitleText.isNullOrBlank())
                countText
            else
                countText + context.getString(R.string.subtitle_separator) + subtitleText
        }
        // subtitleText stays null only when both the description is null and followerCount is 0 or
        // less.
        subtitleView.setTextOrGone(subtitleText)

        AuthorAvatars.loadAvatar(
            context,
            title,
            imageUrl,
            avatarView,
            avatarSize,
            borderThicknessPx
        )

        // A null section leaves the button and click listeners as they were before this call.
        if (section != null) {
            followButton.setFrom("follow_discovery")
            followButton.setSection(section)
            // The feed id is set only when feedSection has a remoteId.
            feedSection?.remoteId?.let { followButton.setFeedId(it) }
            followButton.setOnClickListener { onFollow?.invoke(this) }
            setOnClickListener { SectionNavigator.forSection(section).open(context, "follow_discovery") }
        }
    }

    fun bindFeedItem(feedItem: FeedItem, feedSection: Section?) {
        // A FeedItem without a remoteid yields no Section, so no follow or click handling is wired
        // below.
        val serviceSection = feedItem.remoteid?.let { sectionId ->
            FlipboardManager.instance.user.findOrCreateSection(
                sectionId,
                feedItem.feedType,
                feedItem.title,
                feedItem.service,
                feedItem.imageUrl,
                false
            )
        }

        // The title is upper-cased with the default locale before the recommended-title formatting
        // is applied.
        titleView.text = feedItem.title?.uppercase(Locale.getDefault())?.let {
            it.toRecommendedItemFormattedTitle()
        }
        val followerCount = feedItem.followers
        // A null or zero follower count produces no subtitle; 1 uses the singular string; any
        // other count uses the short format with AuthorAvatars.formatCount.
        val subtitleText = when {
            followerCount != null && followerCount != 0 ->
                if (followerCount == 1) {
                    context.getString(R.string.one_follower)
                } else {
                    TextFormatter.format(context.getString(R.string.follower_count_short_format, AuthorAvatars.formatCount(followerCount)))
                }
            else -> null
        }
        subtitleView.setTextOrGone(subtitleText)

        // This path never shows an avatar, whatever the feed item holds.
        avatarView.visibility = View.GONE

        if (serviceSection != null) {
            followButton.setFrom("follow_discovery")
            followButton.setSection(serviceSection)
            feedSection?.remoteId?.let { followButton.setFeedId(it) }
            followButton.setOnClickListener { onFollow?.invoke(this) }
            setOnClickListener {
                SectionNavigator.forSection(serviceSection)
                    .open(context, "follow_discovery")
            }
        }
    }
}
