/*
 * Shows a growing list of Commentary entries as rows in a RecyclerView, tinting each row for the
 * tab it belongs to. The adapter keeps the accumulated list and calls onBottomReached whenever the
 * last row is bound, so a caller can load the next page and pass it to appendCommentaries. Each
 * view holder inflates group_member_item, loads the author avatar and, when the commentary has an
 * author section link, sets up the follow button and a row click that opens that section.
 */
package flipboard.gui.community

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindHolderDimen
import flipboard.gui.bindHolderView
import flipboard.gui.section.AuthorAvatars
import flipboard.gui.section.SectionNavigator
import flipboard.model.Commentary
import flipboard.service.Section
import flipboard.app.R
import flipboard.toolbox.getColorCompat

class CommentaryAdapter(private val activity: FlipboardActivity, private val tabString: String, private val parentSection: Section)
    : RecyclerView.Adapter<CommentaryAdapter.CommentaryViewHolder>() {
    /**
     * Starts empty and only grows: each append builds a new list from the old one plus the new
     * page, and duplicate entries are kept.
     */
    private var mCommentaries: List<Commentary> = listOf()
    /**
     * Invoked each time the last position is bound, so it can fire again if that row is rebound
     * before more items arrive.
     */
    var onBottomReached: (() -> Unit)? = null

    /**
     * notifyDataSetChanged rebinds every visible row, not only the appended ones.
     */
    fun appendCommentaries(contributorList: List<Commentary>) {
        mCommentaries += contributorList
        notifyDataSetChanged()
    }

    override fun getItemCount() = mCommentaries.size

    override fun onBindViewHolder(holder: CommentaryViewHolder, position: Int) {
        // Only the exact string "experts" selects the expert color; any other tab string gets the
        // member color. The resolved color becomes the avatar placeholder color.
        val primaryTextColor = if (tabString == "experts") R.color.community_expert_color else R.color.community_member_color
        holder.bind(mCommentaries[position], activity.getColorCompat(primaryTextColor))
        // With 20 items, binding position 19 fires the callback; an empty list binds nothing, so
        // it never fires.
        if (position == mCommentaries.size - 1) {
            onBottomReached?.invoke()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentaryViewHolder {
        return CommentaryViewHolder(parent, parentSection)
    }

    class CommentaryViewHolder(parent: ViewGroup, private val parentSection: Section)
        : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.group_member_item, parent, false)
        ) {

        private val titleTextView: TextView by bindHolderView(R.id.group_member_title)
        private val subtitleTextView: TextView by bindHolderView(R.id.group_member_subtitle)
        private val avatarImageView: FLMediaView by bindHolderView(R.id.group_member_avatar)
        private val followButton: FollowButton by bindHolderView(R.id.group_member_follow_button)
        private val avatarSize: Int by bindHolderDimen(R.dimen.group_member_avatar_size)
        private val borderThicknessPx: Int by bindHolderDimen(R.dimen.avatar_border_thickness)

        fun bind(commentary: Commentary, placeholderColor: Int) {
            titleTextView.text = commentary.authorDisplayName
            subtitleTextView.text = commentary.authorDescription
            // A commentary without an authorImage yields a null URL, which is passed to the avatar
            // loader unchanged.
            val avatarUrl = commentary.authorImage?.let {
                it.getBestFitUrl(avatarSize, avatarSize)
            }
            AuthorAvatars.loadAuthorAvatar(
                itemView.context,
                null,
                avatarUrl,
                avatarImageView,
                avatarSize,
                borderThicknessPx,
                placeholderColor
            )
            // The follow button and row click are configured only when a section link is found;
            // otherwise this bind leaves them untouched.
            commentary.findAuthorSectionLink()?.let { sectionLink ->
                followButton.setFrom("group_member_list")
                val authorSection = Section(sectionLink)
                followButton.setSection(authorSection)
                // Ties the follow action to the section that owns this list.
                followButton.setFeedId(parentSection.remoteId)
                itemView.setOnClickListener(CommentaryClickListener(authorSection, this))
            }
        }

        /**
         * Opens the author's section with "group_member_list" as the navigation source, the same
         * source given to the follow button.
         */
        internal class CommentaryClickListener
            (private val section: Section, private val holder: CommentaryViewHolder)
            : View.OnClickListener {

            override fun onClick(v: View) {
                SectionNavigator.forSection(section).open(holder.itemView.context, "group_member_list")
            }
        }
    }
}
