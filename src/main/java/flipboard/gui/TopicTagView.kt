/*
 * Shows the topic link's title formatted as a topic; a null title leaves the text empty. Each call
 * replaces the click listener, which opens the linked section through SectionNavigator, passing
 * "layout" to open.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import flipboard.util.toFormattedTopicTitle

/** A card's topic as a #tag that opens the topic. */
class TopicTagView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    fun setTopicLink(section: Section, item: FeedItem, topicLink: FeedSectionLink) {
        text = topicLink.title?.toFormattedTopicTitle()
        setOnClickListener { SectionNavigator.fromSectionLink(topicLink).open(context, "layout") }
    }
}
