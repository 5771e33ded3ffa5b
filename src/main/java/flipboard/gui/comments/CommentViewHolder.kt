/*
 * Renders one comment row in a RecyclerView: avatar, name, linked body text, relative timestamp,
 * optional service icon, reply/more action text and vote toggles. bind must run before any click,
 * because the click handlers read the lateinit comment and replyItem. Tapping reply hands the
 * target to the CommentInputHandler, which records it, then focuses the input. Vote taps rebuild
 * the action text at once and report the new vote through VoteListener.
 */
package flipboard.gui.comments

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.FLBusyView
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindDimen
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.section.AuthorAvatars
import flipboard.gui.section.SectionNavigator
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.CommentPermissions
import flipboard.util.DateFormatter
import flipboard.util.FLTextUtil
import flipboard.util.ImageLoader
import flipboard.app.R
import toolkit.util.ColorFilterUtils
import core.util.ViewUtils
import flipboard.toolbox.getThemeColor

/**
 * commentaryHandler receives the reply target when the reply span is tapped, and voteListener
 * receives every vote toggle.
 */
class CommentViewHolder(
    val commentaryHandler: CommentInputHandler,
    private val voteListener: VoteListener,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
    /** Listener notified of the vote status change of a comment  */
    interface VoteListener {
        /**
         * action is one of "upvote", "cancel_upvote", "downvote" or "cancel_downvote", matching
         * the toggle that was tapped and its new state.
         */
        fun onVote(commentary: Commentary, newVote: Commentary.CommentVote, action: String)
    }
    private val avatarImageView: ImageView by bindView(R.id.comment_avatar)
    private val usernameTextView: TextView by bindView(R.id.comment_username)
    private val commentBodyTextView: TextView by bindView(R.id.comment_body)
    private val commentActionsTextView: TextView by bindView(R.id.comment_actions_text)
    private val timestampTextView: TextView by bindView(R.id.comment_timestamp)
    private val commentResponseHeader: FLTextView by bindView(R.id.comment_response_header)
    private val upvoteToggle: FLChameleonToggleButton by bindView(R.id.comment_upvote)
    private val downvoteToggle: FLChameleonToggleButton by bindView(R.id.comment_downvote)
    private val serviceIconView: FLMediaView by bindView(R.id.comment_service_icon)
    private val commentActionsView: View by bindView(R.id.comment_actions)
    private val commentRemovingStatusView: View by bindView(R.id.comment_removing_status)
    private val commentRemovingProgressView: FLBusyView by bindView(R.id.comment_removing_progress)
    /**
     * Assigned in bind. The click listeners read it, so a click before the first bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var comment: Commentary
    private lateinit var replyItem: FeedItem
    /**
     * Set by bind. The reply span treats level 1 specially, and indentFor turns the level into
     * start padding.
     */
    var indentLevel = 0
        private set
    private val context: Context

    /**
     * Click handler for the `more` action.
     */
    var onReplyClick: (() -> Unit)? = null

    private val replyLabel: String by bindString(R.string.reply)
    private val separatorText: String by bindString(R.string.action_separator)
    private val moreLabel: String by bindString(R.string.more)
    private val upvoteLabel: String by bindString(R.string.upvoted)
    private val downvoteLabel: String by bindString(R.string.downvoted)

    private val avatarSize: Int by bindDimen(R.dimen.comment_avatar_size)

    private val indentBase: Int by bindDimen(R.dimen.comment_indent_base)

    private val indentStep: Int by bindDimen(R.dimen.comment_indent_step)

    /**
     * The indent grows linearly with depth; with a base of 16 px and a step of 24 px, level 2
     * gives 16 + 2 * 24 = 64 px.
     */
    private fun indentFor(level: Int): Int {
        return indentBase + level * indentStep
    }

    init {
        context = itemView.context

        // Tint the progress indicator
        commentRemovingProgressView.indeterminateDrawable.setColorFilter(
            ColorFilterUtils.colorFilterFor(itemView.context, R.color.progress_tint)
        )

        // Shared by the name and the avatar. It does nothing when the author has no section link.
        val openSectionLink = object : View.OnClickListener {
            override fun onClick(view: View) {
                val sectionLink = comment.findAuthorSectionLink()
                if (sectionLink != null) {
                    SectionNavigator.fromSectionLink(sectionLink)
                        .open(itemView.context, "social_card")
                }
            }
        }
        usernameTextView.setOnClickListener(openSectionLink)
        avatarImageView.setOnClickListener(openSectionLink)
        // The downvote is cleared first, so at most one toggle stays checked. The new state is the
        // inverse of the current checked flag: tapping a checked upvote gives NONE and
        // "cancel_upvote".
        upvoteToggle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                downvoteToggle.isChecked = false
                val upvoteStatus = !upvoteToggle.isChecked
                upvoteToggle.isChecked = upvoteStatus
                val vote =
                    if (upvoteStatus) Commentary.CommentVote.UP else Commentary.CommentVote.NONE
                // The vote label is rebuilt here so it changes immediately, without waiting for a
                // rebind.
                commentActionsTextView.text = buildVoteText(vote)
                voteListener.onVote(
                    comment, vote,
                    if (upvoteStatus) "upvote" else "cancel_upvote"
                )
            }
        })
        // Mirrors the upvote handler with the roles of the two toggles swapped.
        downvoteToggle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                upvoteToggle.isChecked = false
                val downvoteStatus = !downvoteToggle.isChecked
                downvoteToggle.isChecked = downvoteStatus
                val vote =
                    if (downvoteStatus) Commentary.CommentVote.DOWN else Commentary.CommentVote.NONE
                commentActionsTextView.text = buildVoteText(vote)
                voteListener.onVote(
                    comment, vote,
                    if (downvoteStatus) "downvote" else "cancel_downvote"
                )
            }
        })
    }

    /* Builds the clickable 'REPLY' and 'MORE' actions shown below a comment. */
    private fun buildActionText(): SpannableStringBuilder {
        val actionText = SpannableStringBuilder()
        // Responses and read-only users get no reply action, so the text then starts with the more
        // label.
        if (!comment.isResponse && !FlipboardManager.instance.currentUser.isReadOnly) {
            val replyClick = object : ClickableSpan() {
                override fun onClick(view: View) {
                    // Any mention from an earlier reply target is dropped before the new target is
                    // set.
                    commentaryHandler.editText?.clearMentions()
                    val originalComment = parentComment
                    // On a level-1 row that has a parent, the reply attaches to the parent and the
                    // tapped comment's author is added as a mention. On any other row, the reply
                    // goes to this comment itself.
                    if (indentLevel == 1 && originalComment != null) {
                        commentaryHandler.editText?.addMention(
                            comment.findAuthorSectionLink()?.userID,
                            comment.authorDisplayName
                        )
                        commentaryHandler.setReplyToComment(replyItem, originalComment)
                    } else {
                        commentaryHandler.setReplyToComment(replyItem, comment)
                    }
                    // The input is focused and the keyboard is shown implicitly, so the user can
                    // type the reply right away.
                    commentaryHandler.editText?.let {
                        it.requestFocus()
                        ViewUtils.showSoftKeyboard(itemView.context, it, InputMethodManager.SHOW_IMPLICIT)
                    }
                }
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Removes the default link underline and applies the theme's action color.
                    ds.isUnderlineText = false
                    ds.color = getThemeColor(context, R.attr.actionTextColor)
                }
            }
            FLTextUtil.appendClickableSpan(actionText, replyLabel, replyClick)
            actionText.append(separatorText)
        }
        // Always appended. It only forwards to onReplyClick, and does nothing while that is null.
        val moreClickSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                onReplyClick?.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = getThemeColor(context, R.attr.actionTextColor)
            }
        }
        FLTextUtil.appendClickableSpan(actionText, moreLabel, moreClickSpan)

        return actionText
    }

    /**
     * Adds the bold vote label after the action text. For UP the result is the reply label,
     * separator, more label, separator and the upvoted label; for NONE it is the action text
     * alone.
     */
    private fun buildVoteText(vote: Commentary.CommentVote): SpannableStringBuilder {
        val voteText = buildActionText()
        if (vote != Commentary.CommentVote.NONE) {
            voteText.append(separatorText)
            val voteTextToAppend = if (vote == Commentary.CommentVote.UP) {
                upvoteLabel
            } else {
                downvoteLabel
            }

            FLTextUtil.appendTypefaceSpan(
                voteText, voteTextToAppend,
                FlipboardManager.instance.bold
            )
        }

        return voteText
    }

    /**
     * Every per-row field is reset here because the holder is reused.
     */
    fun bind(
        comment: Commentary, replyItem: FeedItem, indentLevel: Int,
        parentComment: Commentary? = null
    ) {
        // These fields are assigned first because buildActionText and the click handlers read
        // them.
        this.comment = comment
        // When parentComment is omitted it defaults to null, so a parent from the previous row is
        // not kept.
        this.parentComment = parentComment
        this.indentLevel = indentLevel
        this.replyItem = replyItem
        // The holder may have been showing a removal in progress, so the normal state is restored.
        setRemoving(false)
        usernameTextView.text = comment.authorDisplayName
        // Only the start padding changes with depth; the other three sides keep their current
        // values.
        itemView.setPaddingRelative(
            indentFor(indentLevel), itemView.paddingTop,
            itemView.paddingEnd, itemView.paddingBottom
        )
        val defaultAvatar = AuthorAvatars.createDefaultAvatar(
            context,
            comment.authorDisplayName,
            avatarSize
        )
        // The old drawable is cleared before the asynchronous load, so a recycled row does not
        // show the previous author's face.
        avatarImageView.setImageDrawable(null)
        val userImage = comment.authorImage
        // A null image or a blank URL uses the generated default avatar directly; otherwise that
        // avatar is only the placeholder for the circle-cropped load.
        if (!userImage?.image.isNullOrBlank()) {
            ImageLoader.with(context).circleCrop()
                .load(comment.authorImage)
                .placeholder(defaultAvatar).into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(defaultAvatar)
        }

        // String markup
        val regularFontColor =
            getThemeColor(context, R.attr.bodyTextColor)
        val formattedMessage = FLTextUtil.formatWithSectionLinks(
            comment.text, comment.sectionLinks, null, null,
            "sectionLink", regularFontColor, null
        )
        commentBodyTextView.text = formattedMessage

        // Long click listener
        itemView.isLongClickable = comment.canDelete || CommentPermissions.canModerate(comment)
        // dateCreated is multiplied by 1000, turning seconds into milliseconds.
        val timeText = DateFormatter.formatRelativeDate(context, comment.dateCreated * 1000, true)
        timestampTextView.text = timeText

        // Source icon
        val service = comment.service
        // The icon is shown only for a non-null service other than "flipboard".
        val showServiceIcon = service != null && "flipboard" != service
        if (showServiceIcon) {
            val serviceMeta = FlipboardManager.instance.getConfigService(comment.service)
            val serviceIconURL = serviceMeta.icon
            if (serviceIconURL != null) {
                ImageLoader.with(context).loadUrl(serviceIconURL).into(serviceIconView)
            }
        }
        serviceIconView.visibility = if (showServiceIcon) View.VISIBLE else View.GONE

        commentActionsTextView.text = buildActionText()
        // Without this, the reply and more spans would not react to taps.
        FLTextUtil.enableLinkClicks(commentActionsTextView)
        applyHiddenAlpha(comment.hidden)
        val currentState = comment.commentVoteState
        updateVoteState(currentState)
        commentResponseHeader.visibility = if (comment.isResponse) View.VISIBLE else View.GONE
        // Vote toggles are hidden for responses and for read-only users, the same cases in which
        // no reply action is offered.
        val disableVotes = comment.isResponse || FlipboardManager.instance.currentUser.isReadOnly
        upvoteToggle.visibility =
            if (disableVotes) View.GONE else View.VISIBLE
        downvoteToggle.visibility =
            if (disableVotes) View.GONE else View.VISIBLE
    }

    /**
     * Hidden comments fade the avatar, name, timestamp and body to 0.4 alpha. The service icon,
     * actions and toggles keep full opacity.
     */
    private fun applyHiddenAlpha(hidden: Boolean) {
        val alpha = if (hidden) .4f else 1.0f
        avatarImageView.alpha = alpha
        timestampTextView.alpha = alpha
        usernameTextView.alpha = alpha
        commentBodyTextView.alpha = if (hidden) .4f else 1.0f
    }

    /**
     * Set by bind; it stays null unless the caller passes a parent.
     */
    private var parentComment: Commentary? = null

    /**
     * A NONE state unchecks both toggles. The action text is rebuilt with the stored vote label,
     * replacing the plain text set just before in bind.
     */
    private fun updateVoteState(currentState: Commentary.CommentVote) {
        upvoteToggle.isChecked = currentState === Commentary.CommentVote.UP
        downvoteToggle.isChecked = currentState === Commentary.CommentVote.DOWN
        commentActionsTextView.text = buildVoteText(currentState)
    }

    /**
     * bind calls this with false. With true, author clicks stop, the removing status shows and the
     * action row hides.
     */
    fun setRemoving(isRemoving: Boolean) {
        avatarImageView.isClickable = !isRemoving
        usernameTextView.isClickable = !isRemoving
        commentRemovingStatusView.visibility = if (isRemoving) View.VISIBLE else View.GONE
        commentActionsView.visibility = if (isRemoving) View.GONE else View.VISIBLE
    }
}
