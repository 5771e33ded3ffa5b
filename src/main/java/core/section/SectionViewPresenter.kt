package core.section

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.gui.section.ItemClickHandler
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.toolbox.observeOnMain
import io.reactivex.rxjava3.disposables.Disposable

/** A section's feed as a list of its items' titles: fetched when created or restarted; a tap opens the item. */
class SectionViewPresenter(
    private val activity: FlipboardActivity,
    viewModel: SectionActivity.SectionViewModel,
    private val section: Section,
    private val navFrom: String,
    showHeader: Boolean,
    isHome: Boolean,
    isSubscribable: Boolean,
) {
    private val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1)
    private val list = ListView(activity).apply {
        adapter = this@SectionViewPresenter.adapter
        setOnItemClickListener { _, view, position, _ ->
            section.items.getOrNull(position)?.toValidItem()?.let {
                ItemClickHandler.openSection(it, section, position, activity = activity, animate = false, view = view, navFrom = navFrom)
            }
        }
    }
    private var events: Disposable? = null

    fun getItems(): List<FeedItem>? = section.items.toList()

    fun getView(): View = list

    fun onCreate(savedInstanceState: Bundle?) {
        events = section.itemEventBus.events().observeOnMain().subscribe { show() }
        show()
        SectionFetcher.fetchNew(section)
    }

    /** An active feed that has nothing yet fetches. */
    fun setActive(active: Boolean, byUser: Boolean) {
        if (active && !section.hasItems) SectionFetcher.fetchNew(section)
    }

    fun onRestart() {
        SectionFetcher.fetchNew(section)
    }

    fun onDestroy() {
        events?.dispose()
    }

    private fun show() {
        adapter.clear()
        adapter.addAll(section.items.map { it.title.orEmpty() })
    }
}
