/*
 * Builds a topic header from an inflated layout and fills it for one section: the formatted title,
 * a live follower count, a follow button and an optional bar of featured subsections. The
 * constructor inflates the layout, looks up the child views and wires the back control.
 * bindSection then picks which section drives the header, subscribes to its follower metric so
 * updates arrive on the main thread, and decides which controls are visible.
 */
package flipboard.gui.section.header

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.app.R
import flipboard.gui.FollowButton
import flipboard.gui.section.AuthorAvatars
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.TopicSpaceController
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.toolbox.applyText
import flipboard.toolbox.observeOnMain
import flipboard.util.toFormattedTopicTitle

class TopicHeaderView(context: Context) : ConstraintLayout(context) {

    private val tagView: TextView
    private val followerCountView: TextView
    private val followButton: FollowButton
    private val subsectionsBar: TopicSpaceSubsectionsBar

    init {
        LayoutInflater.from(context).inflate(R.layout.topic_space_header_view, this)
        tagView = findViewById(R.id.topic_header_tag)
        followerCountView = findViewById(R.id.topic_header_follower_count)
        followButton = findViewById(R.id.topic_header_follow_button)
        subsectionsBar = findViewById(R.id.topic_header_subsections_bar)
        findViewById<View>(R.id.topic_space_header_back).setOnClickListener(BackButtonClickListener(this))
    }

    /**
     * When sectionForHeader is non-null it replaces section for the title, follower count and
     * follow button, but the subsections bar still binds with section's remoteId.
     */
    fun bindSection(section: Section, sectionForHeader: Section?, navFrom: String, featuredSubsections: List<ValidSectionLink>?,
            savedStateHolder: TopicSpaceController.SavedStateHolder?, listener: ((ValidSectionLink) -> Unit)?) {
        var headerSection = section
        if (sectionForHeader != null) {
            headerSection = sectionForHeader
        }
        tagView.text = headerSection.title?.toFormattedTopicTitle()
        // A missing follower metric maps to an empty string, and the empty error callback drops
        // stream errors; the subscription is not kept by this view.
        headerSection.observeMetrics("follower")
                .map {
                    val metric = it.get()
                    return@map metric?.let {
                        AuthorAvatars.formatMetric(context, it)
                    } ?: ""
                }
                .observeOnMain()
                .subscribe({
                    followerCountView.applyText(it)
                }, {})
        val user = FlipboardManager.instance.user
        // The follow button is shown only for sections that can be added.
        val showFollowButton = headerSection.canAddToFlipboard(user)
        followButton.visibility = if (showFollowButton) View.VISIBLE else View.GONE
        if (showFollowButton) {
            // Swaps in the user's section with the same remoteId when one is found, and falls back
            // to the header section otherwise.
            headerSection = user.findSectionById(headerSection.remoteId) ?: headerSection
            followButton.section = headerSection
            followButton.feedId = headerSection.remoteId
            followButton.from = navFrom
        }
        // The bar shows only when both a subsection list and a click listener are given; an empty
        // list still counts as given.
        if (featuredSubsections != null && listener != null) {
            subsectionsBar.visibility = View.VISIBLE
            subsectionsBar.bind(featuredSubsections, section.remoteId, savedStateHolder, listener)
        } else {
            subsectionsBar.visibility = View.GONE
        }
    }

}
