/*
 * The screen is built in code under a generic toolbar layout: a comment list that takes the spare
 * height, a column of mention suggestions, and an input row with a send button. The item comes
 * from the sid and item_id extras that createIntent writes. CommentInputHandler holds which thread
 * or comment the next reply answers, and both the adapter's rows and sendReply share it. Every
 * edit reruns the mention search, and a sent reply resets the target to the thread and reloads the
 * list.
 */
package flipboard.gui.comments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLMentionEditText
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.applySchedulers

/** An item's comments, with votes, and the input for a reply to the item or to one comment. */
class CommentsActivity : FlipboardActivity() {
    lateinit var adapter: CommentsAdapter
    lateinit var input: CommentInputHandler
    lateinit var suggestions: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.generic_fragment_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.generic_fragment_toolbar))
        setTitle(R.string.reply)
        val section = FlipboardManager.instance.user.findSectionById(intent.getStringExtra("sid"))
        // If the section is not among the user's sections, or the item is not in it, the screen
        // closes at once and nothing below runs.
        val item = section?.findItemAnywhere(intent.getStringExtra("item_id")) ?: return finish()
        val editText = FLMentionEditText(this, null).apply { hint = getString(R.string.reply) }
        input = CommentInputHandler(editText).apply { setReplyToThread(item) }
        adapter = CommentsAdapter(item, input)
        suggestions = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val send = Button(this).apply { setText(R.string.reply) }
        findViewById<ViewGroup>(R.id.fragment_container).addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // A height of 0 with weight 1 lets the list fill whatever height the suggestions and
            // the input row leave.
            addView(RecyclerView(context).also { it.layoutManager = LinearLayoutManager(context); it.adapter = adapter }, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(suggestions)
            addView(LinearLayout(context).apply {
                addView(editText, LinearLayout.LayoutParams(0, -2, 1f))
                addView(send)
            })
        })
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = showSuggestions(editText)
        })
        send.setOnClickListener { sendReply(editText) }
        adapter.load()
    }

    /** The thread's participants whose names match the "@term" at the cursor. */
    private fun showSuggestions(editText: FLMentionEditText) {
        // Emptied on every edit, so when the cursor is no longer after an @term no suggestions
        // remain.
        suggestions.removeAllViews()
        val term = editText.mentionTerm ?: return
        input.searchMentionCandidates(this, term).forEach { result ->
            suggestions.addView(TextView(this).apply {
                text = result.title
                setPadding(24, 16, 24, 16)
                // A tap hands the participant's id and name to the edit text as a mention.
                setOnClickListener { editText.addMention(result.userid, result.title) }
            })
        }
    }

    private fun sendReply(editText: FLMentionEditText) {
        // Empty or whitespace-only text sends nothing.
        val text = editText.text.toString().trim().takeIf { it.isNotEmpty() } ?: return
        val user = FlipboardManager.instance.user
        // The commentary id held by the input handler goes with the reply, and null leaves it
        // unset. A failure leaves the input as it was.
        FlipboardManager.instance.flapClient.api.reply(adapter.item.idString, text, input.commentary?.id, user.uid).applySchedulers().subscribe({
            editText.clearMentions()
            // After a successful reply the next one answers the thread again, and the list is
            // fetched again.
            input.setReplyToThread(adapter.item)
            adapter.load()
        }, {})
    }

    companion object {
        fun createIntent(context: Context, section: Section, item: FeedItem, navFrom: String): Intent =
            Intent(context, CommentsActivity::class.java).putExtra("sid", section.remoteId).putExtra("item_id", item.idString).putExtra("extra_nav_from", navFrom)
    }
}
