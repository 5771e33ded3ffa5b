/*
 * Shows an attribution row for a feed item: an avatar face pile, a badge and a title and subtitle.
 * Callers use bindItem or bindReferredBy, which store the item and section in lateinit fields and
 * derive a list of items to show. From that list and the stored item, buildTitleText,
 * buildSubtitleText, buildAvatarFaces and setBadge fill the child views. The builders read the
 * stored fields, so calling the public buildTitleText before a bind call throws
 * UninitializedPropertyAccessException. The inverted setter recolors only the two text views.
 */
package flipboard.gui.section

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import flipboard.app.R
import core.util.ContextUtils
import flipboard.toolbox.TextFormatter
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FLTextUtil
import flipboard.util.TypefaceSpan
import flipboard.util.formatTimestamp

/**
 * The only constructor takes a non-null AttributeSet alongside the Context.
 */
class ItemActionBarAttribution(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * These ids name views in item_action_bar_attribution, which init inflates into this layout.
     */
    private val avatarView by bindView<OverlappingFacePileView>(R.id.attribution_avatar)
    private val badgeView by bindView<AttributionBadgeView>(R.id.attribution_badge)
    private val titleView by bindView<FLTextView>(R.id.attribution_title)
    private val subtitleView by bindView<FLTextView>(R.id.attribution_subtitle)
    var inverted = false
        set(inverted) {
            field = inverted
            var textColor = if (inverted) {
                ContextUtils.getThemeColor(context, R.attr.attribution_text_inverted)
            } else {
                ContextUtils.getColor(context, R.color.attribution_text)
            }
            val views = listOf(titleView, subtitleView)
            views.forEach {
                it.setTextColor(textColor)
                it.setInverted(inverted)
            }
        }
    /**
     * Set by bindItem or bindReferredBy before anything is built; the builder methods read them
     * instead of taking parameters.
     */
    private lateinit var item: FeedItem
    private lateinit var section: Section

    init {
        // Inflating with this as root adds the layout's children directly to this LinearLayout, so
        // the bound views exist from here on.
        LayoutInflater.from(getContext()).inflate(R.layout.item_action_bar_attribution, this)
        orientation = HORIZONTAL
        val imageSize = resources.getDimensionPixelSize(R.dimen.attribution_avatar_size)
        avatarView.setAvatarSize(imageSize)
    }

    /**
     * Requires the format to contain "%s". The span range comes from the unformatted string, so it
     * lines up only when nothing before "%s" changes length. For example, with "Added to %s" and
     * "Travel", both spans cover offsets 9 to 15.
     */
    private fun formatLinkedText(format: String, targetText: String, span: FLTextUtil.LinkSpan): SpannableStringBuilder {
        val linkStart = format.indexOf("%s")
        val linkedText = TextFormatter.format(format, targetText)
        val linkEnd = linkStart + targetText.length
        val spannable = SpannableStringBuilder(linkedText)
        spannable.setSpan(span, linkStart, linkEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        spannable.setSpan(TypefaceSpan(FlipboardManager.instance.boldTypeface), linkStart, linkEnd, 0)
        return spannable
    }

    /**
     * Splits the resource string at its first "%s" and appends the pieces around the given text.
     * Appending the CharSequence keeps the caller's spans, which string formatting would drop. For
     * example, "Retweeted by %s" yields "Retweeted by " + text + "".
     */
    private fun formatWithResource(resource: Int, text: CharSequence): SpannableStringBuilder {
        val titleFull = context.resources.getString(resource)
        val sharedByStart = titleFull.indexOf("%s")
        return SpannableStringBuilder().apply {
            append(titleFull.subSequence(0, sharedByStart))
            append(text)
            append(titleFull.subSequence(sharedByStart + 2, titleFull.length))
        }
    }

    private fun buildAvatarFaces(itemList: List<FeedItem>): List<OverlappingFacePileView.Face> {
        // If an item is a retweet whose original has an author display name, that original
        // author's face is the only one shown.
        val retweetItem = itemList.firstOrNull { it.isRetweetText() }
        val retweetOriginalItem = retweetItem?.takeIf { it.isRetweetText() }?.findOriginal()

        if (retweetOriginalItem != null) {
            val name = retweetOriginalItem.authorDisplayName
            if (name != null) {
                return listOf(
                        OverlappingFacePileView.Face(name, retweetOriginalItem.authorImage?.smallestAvailableUrl)
                )
            }
        }

        // Otherwise there is one face per item with a non-null display name, and nameless items
        // are skipped. An empty list gives no faces.
        val destination = mutableListOf<OverlappingFacePileView.Face>()
        for (item in itemList) {
            val name = item.authorDisplayName
            val face = if (name != null) {
                OverlappingFacePileView.Face(name, item.authorImage?.smallestAvailableUrl)
            } else {
                null
            }
            face?.let {
                destination.add(it)
            }
        }
        return destination
    }

    private fun buildSubtitleText(itemList: List<FeedItem>): CharSequence? {
        // first() throws on an empty list; both bind methods pass non-empty lists.
        val representativeItem = itemList.first()
        val primaryItem = item.primaryItem
        var attributionText: CharSequence? = null

        // Branches are tried in order, and the first two test the stored item's primaryItem rather
        // than the list. A retweet starts with the bare author name. A non-empty name is rebuilt
        // as bold name plus username when the author belongs to the section. Otherwise it becomes
        // the formatted item text, which is null if formatItem returns null.
        if (primaryItem.isRetweetText()) {
            val primaryAuthorName = primaryItem.authorDisplayName
            attributionText = primaryAuthorName
            primaryAuthorName
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { authorName ->
                        if (isAuthorInSection(primaryItem, section)) {
                            val spannable = SpannableStringBuilder(authorName).apply {
                                setSpan(TypefaceSpan(FlipboardManager.instance.boldTypeface), 0, length, 0)
                                primaryItem.authorUsername?.let {
                                    append(" ")
                                    append(buildUsernameSpan(it))
                                }
                            }
                            attributionText = formatWithResource(R.string.attribution_retweeted_by_format, spannable)
                        } else {
                            attributionText = FLTextUtil.formatItem(primaryItem, section, "layout")
                                    ?.let {
                                        formatWithResource(R.string.attribution_retweeted_by_format, it)
                                    }
                        }
                    }
        } else if (primaryItem.isAttributionTweet() && primaryItem.findOriginal() != primaryItem) {
                val retweetSourceItem = primaryItem.findOriginal()
                val authorName = retweetSourceItem.authorDisplayName ?: ""
                val spannable = SpannableStringBuilder(authorName).apply {
                    setSpan(TypefaceSpan(FlipboardManager.instance.boldTypeface), 0, length, 0)
                    retweetSourceItem.authorUsername?.let {
                        append(" ")
                        append(buildUsernameSpan(it))
                    }
                }
                attributionText = formatWithResource(R.string.attribution_original_author_format, spannable)
        } else if (representativeItem.isAttributionAdd()) {
            // The magazine title becomes a bold link only when link and title exist, the title is
            // not blank, and the magazine is not the section being viewed. Otherwise the generic
            // flipped text is used.
            val magazineLink: FeedSectionLink? = representativeItem.magazineSectionLink
            val magazineTitle = magazineLink?.title
            attributionText = if (magazineLink != null && magazineTitle != null && !magazineTitle.isBlank() && (section.backingToc.remoteid != magazineLink.remoteid)) {
                val magazineNameSpan = object : FLTextUtil.LinkSpan(ContextUtils.getColor(context, R.color.attribution_link)) {
                    // A tap opens the linked magazine through SectionNavigator.
                    override fun onClick(view: View) {
                        magazineLink
                                .let {
                                    SectionNavigator.fromSectionLink(it)
                                }
                                .open(context, "layout")
                    }

                    // Sets only the paint color, without calling the parent implementation.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = this.color
                    }
                }
                val magazineNameFormat = context.resources.getString(R.string.added_to_magazine_format)
                formatLinkedText(magazineNameFormat, magazineTitle, magazineNameSpan)
            } else {
                context.resources.getString(R.string.flipped_this_story)
            }
        } else if (representativeItem.isAttributionLike()) {
            attributionText = context.resources.getString(R.string.attribution_liked)
        } else if (representativeItem.isAttributionTweet()) {
            val authorSectionLink = representativeItem.authorSectionLink
            val shortSummary = authorSectionLink?.shortSummary
            attributionText = shortSummary
            if (shortSummary.isNullOrEmpty()) {
                attributionText = context.resources.getString(R.string.attribution_tweeted)
            }
        }

        // dateCreated is in seconds. A value of 0 or less means no time is added.
        if (representativeItem.dateCreated > 0) {
            val dateString = formatTimestamp(representativeItem.dateCreated, context, true)
            if (attributionText != null) {
                // Only Spannable text, such as the builders made above, has its spans captured.
                // Offsets are copied unchanged, so they line up only when the attribution comes
                // first in the time format.
                val spanPositions = (attributionText as? Spannable)?.let { spannable ->
                    spannable.getSpans(0, spannable.length, Any::class.java).map { span ->
                        SpanPosition(span, spannable.getSpanStart(span), spannable.getSpanEnd(span))
                    }
                }
                attributionText = TextFormatter.format(context.getString(R.string.attribution_with_time_format), attributionText, dateString)
                // copy the attribution's spans onto the text formatted with the date
                if (spanPositions != null) {
                    attributionText = SpannableString(attributionText).apply {
                        spanPositions.forEach { setSpan(it.span, it.start, it.end, 0) }
                    }
                }
            } else {
                // With no attribution, the subtitle is the date alone. It is null when there is
                // neither attribution nor a positive date.
                attributionText = dateString
            }
        }

        return attributionText
    }

    /**
     * Runs the username through username_format and colors the whole result.
     */
    private fun buildUsernameSpan(username: String): SpannableString {
        val atString = TextFormatter.format(context.getString(R.string.username_format), username)
        val spannable = SpannableString(atString)
        spannable.setSpan(ForegroundColorSpan(ContextUtils.getColor(context, R.color.attribution_username)), 0, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return spannable
    }

    /**
     * Matches by substring, so the author's remoteid only has to appear somewhere in the section's
     * remoteId. A missing author link gives false.
     */
    private fun isAuthorInSection(item: FeedItem, section: Section): Boolean {
        val sourceRemoteId = item.authorSectionLink?.remoteid
        return sourceRemoteId != null && section.remoteId.contains(sourceRemoteId)
    }

    private fun setBadge(item: FeedItem) {
        // The first matching type wins, in the order add, like, tweet. With no match the badge is
        // GONE and takes no space.
        val type = when {
            item.isAttributionAdd() -> AttributionBadgeView.Attribution.ADD
            item.isAttributionLike() -> AttributionBadgeView.Attribution.LIKE
            item.isAttributionTweet() -> AttributionBadgeView.Attribution.TWEET
            else -> null
        }
        if (type != null) {
            badgeView.setAttribution(type)
            badgeView.visibility = View.VISIBLE
        } else {
            badgeView.visibility = View.GONE
        }
    }

    fun buildTitleText(itemList: List<FeedItem>): CharSequence {
        val parent = item
        val representativeItem = itemList.first()
        val primaryItem = item.primaryItem
        // Branch order decides the title. A retweet shows the original found from the first list
        // item, followed by that original's username.
        return SpannableStringBuilder().apply {
            if (primaryItem.isRetweetText()) {
                val retweetOriginalItem = representativeItem.findOriginal()
                append(FLTextUtil.formatItem(retweetOriginalItem, section, "layout"))
                retweetOriginalItem.authorUsername?.let {
                    append(" ")
                    append(buildUsernameSpan(it))
                }
            } else if (parent.isStatus() && parent.isAttributionAdd() && parent.findOriginal() != parent) {
                val retweetSourceItem = parent.findOriginal()
                if (retweetSourceItem.authorDisplayName != null) {
                    append(FLTextUtil.formatItem(retweetSourceItem, section, "layout"))
                }
                retweetSourceItem.authorUsername?.let {
                    append(" ")
                    append(buildUsernameSpan(it))
                }
            } else if (representativeItem.isAttributionTweet() && primaryItem.findOriginal() != primaryItem) {
                if (isAuthorInSection(parent, section)) {
                    val authorName = parent.authorDisplayName ?: ""
                    val highlightedAuthorName = SpannableStringBuilder(authorName).apply {
                        setSpan(TypefaceSpan(FlipboardManager.instance.boldTypeface), 0, length, 0)
                    }
                    append(highlightedAuthorName)
                } else if (parent.authorDisplayName != null) {
                    append(FLTextUtil.formatItem(parent, section, "layout"))
                }
                parent.authorUsername?.let {
                    append(" ")
                    append(buildUsernameSpan(it))
                }
            } else if (itemList.size == 1) {
                FLTextUtil.formatItem(representativeItem, section, "layout")?.let {
                    append(it)
                    if (representativeItem.isAttributionTweet()) {
                        representativeItem.authorUsername?.let {
                            append(" ")
                            append(buildUsernameSpan(it))
                        }
                    }
                }
            } else if (itemList.size > 1) {
                // An empty or null name leaves the title empty.
                representativeItem.authorDisplayName
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { authorName ->
                            val followedByStart: Int
                            val followedByFormat: String

                            // Both cases subtract 1, so the count passed to the format is the
                            // other people. For example, 3 items give "others" with 2, and 2 items
                            // give "one other" with 1.
                            if (itemList.size > 2) {
                                followedByStart = 1
                                followedByFormat = context.resources.getString(R.string.attribution_author_and_others_format)
                            } else {
                                followedByStart = 1
                                followedByFormat = context.resources.getString(R.string.attribution_author_and_one_other_format)
                            }
                            val followedByText = TextFormatter.format(followedByFormat, authorName, itemList.size - followedByStart)
                            append(followedByText)
                            // The name's first occurrence in the formatted text is made bold and
                            // clickable, opening the author's section if a link exists.
                            val authorNameStart = indexOf(authorName)
                            setSpan(object : FLTextUtil.LinkSpan(ContextUtils.getColor(context, R.color.attribution_text)) {
                                override fun onClick(widget: View) {
                                    representativeItem.authorSectionLink?.let {
                                        SectionNavigator.fromSectionLink(it).open(context, "layout")
                                    }
                                }

                                override fun updateDrawState(ds: TextPaint) {
                                    ds.color = this.color
                                }
                            }, authorNameStart, authorNameStart + authorName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                            setSpan(TypefaceSpan(FlipboardManager.instance.boldTypeface), authorNameStart, authorNameStart + authorName.length, 0)
                        }
            }
        }
    }

    /**
     * With no referred items the view is hidden and nothing else is bound.
     */
    fun bindReferredBy(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        val referredItems = item.referredByItems
        val representativeItem = referredItems?.firstOrNull()
        if (referredItems == null || representativeItem == null) {
            visibility = View.GONE
            return
        }
        val authorSummary = representativeItem.authorSectionLink?.shortSummary
        // An item with plain text or an author summary is shown alone. Otherwise the list keeps
        // referred items of the same type, keeping the first per username, so a, b, a becomes a,
        // b, and all null usernames count as one.
        val itemList = if (
                !representativeItem.plainText.isNullOrEmpty() || !authorSummary.isNullOrEmpty()) {
            listOf(representativeItem)
        } else {
            referredItems
                    .filter { it.type == representativeItem.type } // grab all of the same type
                    .distinctBy { it.authorUsername } // get rid of duplicates
        }
        titleView.text = buildTitleText(itemList)
        FLTextUtil.limitLines(titleView, 1)
        val subtitleText = buildSubtitleText(itemList)
        if (subtitleText is SpannedString) {
            FLTextUtil.limitLines(subtitleView, 1)
        }
        subtitleView.text = subtitleText
        avatarView.setFacePileList(buildAvatarFaces(itemList))
        // The avatar navigates only when exactly one item is shown; with several faces a tap does
        // nothing.
        avatarView.setOnClickListener {
            if (itemList.size == 1) {
                itemList.firstOrNull()?.authorSectionLink
                        ?.let {
                            SectionNavigator.fromSectionLink(it)
                        }
                        ?.open(context, "layout")
            }
        }
        setBadge(representativeItem)
    }

    fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        // For a status whose primary item is an add and whose original differs, everything is
        // built from the original. Unlike bindReferredBy, this leaves visibility, line limits and
        // the avatar click listener unchanged.
        val itemList = if (item.isStatus() && item.primaryItem.isAttributionAdd() && item.findOriginal() != item) {
            listOf(item.findOriginal())
        } else {
            listOf(item)
        }
        titleView.text = buildTitleText(itemList)
        subtitleView.text = buildSubtitleText(itemList)
        avatarView.setFacePileList(buildAvatarFaces(itemList))
        setBadge(itemList.first())
    }

    /**
     * Records a span with its offsets so buildSubtitleText can reapply it after formatting the
     * text with the date.
     */
    class SpanPosition(val span: Any, val start: Int, val end: Int)
}
