/*
 * The page is a query field above a result list, both built in code. Pressing the keyboard's
 * action key searches for the typed text, and the server's results replace the whole list. Tapping
 * a result finds or creates the matching section for the user and opens it. Showing and hiding the
 * page do nothing, so results stay until the next search, and reselecting the tab focuses the
 * query.
 */
package flipboard.gui.search

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FeedPage
import flipboard.gui.section.SectionNavigator
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.applySchedulers

/** The bottom nav's search page: a query field and the sections the server finds for it; a tap opens one. */
class SearchPresenter(private val activity: FlipboardActivity, parent: ViewGroup, savedInstanceState: Bundle?) : FeedPage {
    private val query = EditText(activity).apply {
        setHint(R.string.search_hint)
        setSingleLine()
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
    private val results = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
    private val adapter = ResultsAdapter()
    private val page = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(query)
        addView(results)
    }

    init {
        results.adapter = adapter
        // Any editor action starts a search, and returning true marks the action as handled.
        query.setOnEditorActionListener { _, _, _ -> search(query.text.toString()); true }
    }

    override fun getView(): View = page

    override fun onPageShown(savedInstanceState: Bundle?, pageLoad: String?) {}

    override fun onPageHidden() {}

    fun onTabReselected(savedInstanceState: Bundle?) {
        query.requestFocus()
    }

    private fun search(text: String) {
        // A blank query sends no request and keeps the current results.
        if (text.isBlank()) return
        // An error becomes an empty list, so a failed search clears the results instead of
        // reaching an error path in subscribe.
        FlipboardManager.instance.flapClient.api.search(text)
            .onErrorReturnItem(emptyList())
            .applySchedulers()
            .subscribe { found ->
                adapter.items = found
                adapter.notifyDataSetChanged()
            }
    }

    private inner class ResultsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items = emptyList<SearchResultItem>()

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(48, 32, 48, 32); textSize = 18f }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            (holder.itemView as TextView).text = item.title
            holder.itemView.setOnClickListener {
                // A result with no remoteid cannot become a section, so tapping it does nothing.
                val remoteId = item.remoteid ?: return@setOnClickListener
                // Returns the user's section with this id, or makes one from the result's type,
                // title and image.
                val section = FlipboardManager.instance.user.findOrCreateSection(remoteId, item.feedType, item.title, "flipboard", item.imageURL, false)
                SectionNavigator.forSection(section).open(activity, "search")
            }
        }
    }
}
