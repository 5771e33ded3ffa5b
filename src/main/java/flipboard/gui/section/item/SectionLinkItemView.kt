/*
 * Shows a feed item that links to a section: its tile image, title, an optional author line, an
 * optional description, a compact inverted follow button and an action bar. Child views bind
 * lazily from the inflated layout. onFinishInflate sets the follow button's origin and visibility
 * once, and bind fills the views and points the follow button at the user's section for the item's
 * link, carrying any ad metrics with it.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.ViewBindings
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.TextFormatter
import flipboard.util.ImageLoader

class SectionLinkItemView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), FeedItemView {

    private val image: FLMediaView by ViewBindings.bindView(this, R.id.section_header_image)
    private val name: FLTextView by ViewBindings.bindView(this, R.id.section_link_title)
    private val author: FLTextView by ViewBindings.bindView(this, R.id.section_link_author)
    private val description: FLTextView by ViewBindings.bindView(this, R.id.section_link_description)
    private val followButton: FollowButton by ViewBindings.bindView(this, R.id.section_link_follow_button)
    private val itemActionBar: ItemActionBar by ViewBindings.bindView(this, R.id.section_link_item_action_bar)
    private val contentContainer: ViewGroup by ViewBindings.bindView(this, R.id.section_link_item_container)
    private lateinit var item: FeedItem

    override fun onFinishInflate() {
        super.onFinishInflate()
        followButton.from = "section_item"
        // The button is shown only while the user is not logged in, and this is decided once at
        // inflation, not on each bind.
        followButton.visibility = if (FlipboardManager.instance.user.isLoggedIn) View.GONE else View.VISIBLE
    }

    fun setIsFullBleed(fullBleed: Boolean) {
        var topOffset = 0
        // Top padding is added only when the caller asks for full bleed and full bleed is enabled
        // globally; otherwise any earlier top padding is reset to 0.
        if (fullBleed && FlipboardManager.instance.isFullBleedEnabled) {
            topOffset = resources.getDimensionPixelSize(R.dimen.full_bleed_header_height)
        }
        contentContainer.setPadding(0, topOffset, 0, 0)
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun getView(): View {
        return this
    }

    override fun isFullWidth(): Boolean {
        return true
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        ImageLoader.with(context).load(item.section?.tileImage).into(image)
        name.text = item.title
        if (item.authorDisplayName != null) {
            author.text = TextFormatter.format(resources.getString(R.string.follows_format), item.authorDisplayName)
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }
        val sectionLink = item.detailSectionLink
        var sectionDescription: String? = null
        // The description stays null, and its view hidden, when the item has no section or that
        // section has no description.
        if (item.section != null) {
            sectionDescription = item.section!!.description
        }
        if (sectionDescription != null) {
            description.text = sectionDescription
            description.visibility = View.VISIBLE
        } else {
            description.visibility = View.GONE
        }
        followButton.isCompact = true
        followButton.isInverted = true
        // detailSectionLink must be non-null here, since the !! throws otherwise.
        val sectionByLink = FlipboardManager.instance.user.getSectionForLink(sectionLink!!)

        val adAttribution = item.flintAd
        if (adAttribution != null) {
            // Ad metric values from the item are set on the looked-up section before it is handed
            // to the follow button.
            sectionByLink.setAdMetrics(adAttribution.metricValues)
        }
        followButton.section = sectionByLink
        followButton.ad = adAttribution
        // The feed id is the remoteId of the section being viewed, not that of the linked section.
        followButton.feedId = section.remoteId
        itemActionBar.bind(section, item)
        itemActionBar.isInverted = true
    }

    override fun setActionClickListener(actionIndex: Int, onClickListener: View.OnClickListener) {
        findActionView(actionIndex)?.setOnClickListener(onClickListener)
    }

    /**
     * Only action index 0 is looked up; any other index returns null, so setActionClickListener
     * attaches nothing for it.
     */
    fun findActionView(actionIndex: Int): View? {
        return if (actionIndex == 0) {
            itemActionBar.findActionView(actionIndex)
        } else null
    }

    /**
     * Replaces whatever top padding setIsFullBleed set, and always reports the offset as handled.
     */
    override fun setTopOffset(topOffset: Int): Boolean {
        contentContainer.setPadding(0, topOffset, 0, 0)
        return true
    }
}
