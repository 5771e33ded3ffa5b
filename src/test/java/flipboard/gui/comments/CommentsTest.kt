/*
 * Tests the comments screen and its parts. openComments fetches a section, asks CommentPermissions
 * to open a reply for its first item, and builds CommentsActivity from the intent that started,
 * waiting until rows exist. The other tests feed Gson-parsed Commentary values directly to the
 * parts. buildRows orders a page of comments with their replies, then a "more" row, then the
 * hidden ones. The input handler suggests mentions from the thread's commenters, and the view
 * holder keeps votes exclusive and hands reply targets and mentions to the handler. Each test
 * starts signed in as user "7".
 */
package flipboard.gui.comments

import flipboard.awaitMain
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.SectionFetcher
import flipboard.service.User
import flipboard.util.CommentPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import replacement.CommentRoutes

/** J39: an item's comments, opened by the toolbar's reply, with votes, @mentions, replies, hidden and "more" rows. */
@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    /**
     * An empty subclass so a FlipboardActivity can be built as a host and context.
     */
    class Host : FlipboardActivity()

    @Before
    fun signIn() {
        /**
         * User "7" is the author the posted comment is later matched against.
         */
        FlipboardManager.instance.user = User("7")
    }

    private fun openComments(): CommentsActivity {
        val section = FlipboardManager.instance.user.findOrCreateSection("auth/flipboard/coverstories", null, null, "flipboard", null, false)
        SectionFetcher.fetchNew(section)
        awaitMain { section.items.isNotEmpty() }
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        CommentPermissions.openReply(section.items[0], section, host, "detail_button", false)
        // visible() attaches the window so the RecyclerView lays out rows that row() can find.
        val screen = Robolectric.buildActivity(CommentsActivity::class.java, shadowOf(host).nextStartedActivity).setup().visible().get()
        awaitMain { screen.adapter.itemCount > 0 }
        return screen
    }

    /**
     * Follows a fixed path: the fragment container's first child is a LinearLayout, and that
     * layout's first child is the RecyclerView.
     */
    private fun CommentsActivity.list() = findViewById<View>(R.id.fragment_container).let { (it as android.view.ViewGroup).getChildAt(0) as LinearLayout }.getChildAt(0) as RecyclerView
    private fun CommentsActivity.row(position: Int): View {
        // Views exist only for laid-out positions, so the list scrolls first and then waits until
        // the holder is bound.
        list().scrollToPosition(position)
        awaitMain { list().findViewHolderForAdapterPosition(position) != null }
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Collects only comment rows, skipping the remainder and hidden rows, so the result can be
     * checked for revealed or loaded texts.
     */
    private fun CommentsActivity.texts() = adapter.rows.filterIsInstance<CommentsAdapter.CommentRow>().map { it.comment.text }

    @Test
    fun replyOpensCommentsToVoteMentionReplyAndReveal() {
        val screen = openComments()
        val first = screen.row(0)
        assertEquals("Ann Lee", first.text(R.id.comment_username))
        assertEquals("Solar libraries should be everywhere.", first.text(R.id.comment_body))
        assertTrue(first.text(R.id.comment_timestamp).isNotEmpty())
        assertEquals("Bob Stone", screen.row(1).text(R.id.comment_username))
        // Row 4 is the remainder row, and the row after it shows a count of one.
        assertTrue(screen.adapter.rows[4] is CommentsAdapter.Remainder)
        assertEquals("1", screen.row(5).text(R.id.count_text))

        // The server's count is read before the tap, so the increase can be checked as exactly
        // one.
        val votes = CommentRoutes.current.upvotes("cover-1", "c2")
        val row = screen.row(2)
        assertTrue(row.findViewById<View>(R.id.comment_upvote).performClick())
        assertTrue(row.findViewById<FLChameleonToggleButton>(R.id.comment_upvote).isChecked)
        // Exactly one "Upvoted" label, so the text is not appended twice.
        assertEquals(1, Regex("Upvoted").findAll(row.text(R.id.comment_actions_text)).count())
        awaitMain { CommentRoutes.current.upvotes("cover-1", "c2") == votes + 1 }

        val edit = screen.input.editText!!
        edit.setText("Thanks ")
        // The cursor is moved to the end so that append continues the text where the mention is
        // typed.
        edit.setSelection(edit.length())
        edit.append("@an")
        // Both suggestions begin with "An", so matching ignores case.
        assertEquals(listOf("Ann Lee", "Anton Ruiz"), (0 until screen.suggestions.childCount).map { (screen.suggestions.getChildAt(it) as TextView).text })
        screen.suggestions.getChildAt(0).performClick()
        // Picking a suggestion replaces the typed "@an" with "@", the full name and a trailing
        // space.
        assertEquals("Thanks @Ann Lee ", edit.text.toString())
        edit.append("welcome")
        (edit.parent as LinearLayout).getChildAt(1).performClick()
        // Waits until the item holds the new comment by user "7", after which the input has been
        // cleared.
        awaitMain { screen.adapter.item.commentary.commentary!!.any { it.text == "Thanks @Ann Lee welcome" && it.userid == "7" } }
        assertEquals("", edit.text.toString())

        // Tapping the hidden-comments row reveals its comments in the same list.
        screen.row(screen.adapter.rows.indexOfFirst { it is HiddenCommentOverflow }).performClick()
        assertTrue("Buy cheap watches here." in screen.texts())
        screen.row(screen.adapter.rows.indexOfFirst { it is CommentsAdapter.Remainder }).performClick()
        // The remainder tap loads the rest, including the comment posted above, and the row then
        // disappears.
        awaitMain { "Great news for the city." in screen.texts() && "Thanks @Ann Lee welcome" in screen.texts() }
        assertFalse(screen.adapter.rows.any { it is CommentsAdapter.Remainder })
    }

    private fun comment(json: String) = Gson().fromJson("{\"type\": \"comment\", $json}", Commentary::class.java)
    private fun item(vararg comments: Commentary) = FeedItem().apply { commentary.commentary = comments.toList() }

    @Test
    fun rowsShowAPageThenMoreThenHidden() {
        // Five visible comments with one reply each, one hidden comment and one like.
        val visible = (1..5).map { comment("\"id\": \"v$it\", \"replies\": [{\"id\": \"r$it\"}]") }
        val hidden = comment("\"id\": \"h\", \"hidden\": true")
        val like = Gson().fromJson("{\"type\": \"like\"}", Commentary::class.java)
        val item = item(*(visible + hidden + like).toTypedArray())
        val rows = CommentsAdapter.buildRows(item.commentary.commentary!!, false, false, item)
        // Each paged comment adds a row for itself and one for its reply, and the remainder and
        // hidden rows add two more.
        assertEquals(CommentsAdapter.PAGE * 2 + 2, rows.size)
        assertEquals(2, (rows[rows.size - 2] as CommentsAdapter.Remainder).count)
        assertEquals(listOf(hidden), (rows.last() as HiddenCommentOverflow).hiddenCommentsList)
        val reply = rows[1] as CommentsAdapter.CommentRow
        // A reply row is at level 1 and keeps its top-level comment as its parent.
        assertEquals(1, reply.level)
        assertEquals(visible[0], reply.parent)
        val all = CommentsAdapter.buildRows(item.commentary.commentary!!, true, true, item)
        // With both flags true, there are 11 rows: five comments, five replies and the hidden one.
        // The like never becomes a row.
        assertEquals(11, all.size)
        assertTrue(all.none { it is CommentsAdapter.Remainder || it is HiddenCommentOverflow })
        // A lone comment yields only comment rows, because nothing is left over or hidden.
        assertTrue(CommentsAdapter.buildRows(listOf(visible[0]), false, false, item).none { it !is CommentsAdapter.CommentRow })
    }

    @Test
    fun mentionsMatchTheThreadsCommentAuthors() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val handler = CommentInputHandler(FLMentionEditText(host, null))
        // No thread is set yet, so nothing can match.
        assertTrue(handler.searchMentionCandidates(host, "@a").toList().blockingGet().isEmpty())
        handler.setReplyToThread(item(comment("\"userid\": \"1\", \"authorDisplayName\": \"Ann Lee\""),
            comment("\"userid\": \"2\", \"authorDisplayName\": \"Bob Lane\""),
            Gson().fromJson("{\"type\": \"like\", \"authorDisplayName\": \"Anna\"}", Commentary::class.java)))
        // Matching ignores case and finds the query inside the name; the returned candidate
        // carries that commenter's user id.
        val found = handler.searchMentionCandidates(host, "@LA").toList().blockingGet()
        assertEquals(listOf("Bob Lane"), found.map { it.title })
        assertEquals("2", found[0].userid)
        // The like's author is never offered, since only comments count.
        assertEquals(listOf("Ann Lee"), handler.searchMentionCandidates(host, "@ann").toList().blockingGet().map { it.title })
    }

    @Test
    fun votesAreExclusiveAndASecondTapCancels() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val actions = mutableListOf<String>()
        val view = host.layoutInflater.inflate(R.layout.comment_row, null)
        val holder = CommentViewHolder(CommentInputHandler(null), object : CommentViewHolder.VoteListener {
            override fun onVote(commentary: Commentary, newVote: Commentary.CommentVote, action: String) { actions += "$action:$newVote" }
        }, view)
        // Bound with the UP state, so the upvote button starts checked.
        holder.bind(comment("\"id\": \"x\", \"commentVoteState\": \"UP\""), FeedItem(), 0)
        val up = view.findViewById<FLChameleonToggleButton>(R.id.comment_upvote)
        val down = view.findViewById<FLChameleonToggleButton>(R.id.comment_downvote)
        assertTrue(up.isChecked)
        // Tapping down unchecks up, so the two votes never hold together.
        down.performClick()
        assertFalse(up.isChecked)
        assertTrue(down.isChecked)
        assertTrue(view.text(R.id.comment_actions_text).endsWith("Downvoted"))
        down.performClick()
        up.performClick()
        up.performClick()
        // Each tap reports its action with the new vote, and a second tap on a checked button
        // cancels to NONE.
        assertEquals(listOf("downvote:DOWN", "cancel_downvote:NONE", "upvote:UP", "cancel_upvote:NONE"), actions)
        assertFalse(up.isChecked || down.isChecked)
        assertFalse(view.text(R.id.comment_actions_text).contains("voted"))
    }

    @Test
    fun replyOnAReplyTargetsItsParentAndMentionsItsAuthor() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val edit = FLMentionEditText(host, null).apply { setText("old") }
        val handler = CommentInputHandler(edit)
        val view = host.layoutInflater.inflate(R.layout.comment_row, null)
        val holder = CommentViewHolder(handler, object : CommentViewHolder.VoteListener {
            override fun onVote(commentary: Commentary, newVote: Commentary.CommentVote, action: String) {}
        }, view)
        val parent = comment("\"id\": \"p\"")
        val child = comment("\"id\": \"c\", \"authorDisplayName\": \"Bob Stone\", \"sectionLinks\": [{\"type\": \"author\", \"userID\": \"102\"}]")
        val item = FeedItem()
        // Taps the first clickable span in the actions text, which is the reply link.
        fun reply() = (view.findViewById<TextView>(R.id.comment_actions_text).text as android.text.Spanned)
            .let { it.getSpans(0, it.length, android.text.style.ClickableSpan::class.java)[0].onClick(view) }
        // At level 1 with a parent, replying targets the parent comment. The old text is replaced
        // by a mention of the child's author, and the author's id from sectionLinks is recorded.
        holder.bind(child, item, 1, parent)
        reply()
        assertEquals(ReplyTarget.REPLY_TO_COMMENT, handler.replyMode)
        assertEquals(parent, handler.commentary)
        assertEquals("@Bob Stone ", edit.text.toString())
        assertEquals(listOf("102"), edit.mentionedUserIds)
        // At level 0 with no parent, the comment itself becomes the target and the input is
        // emptied with no mention.
        holder.bind(child, item, 0)
        reply()
        assertEquals(child, handler.commentary)
        assertEquals("", edit.text.toString())
    }
}
