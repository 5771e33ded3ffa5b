/*
 * Loads section pages from the server and applies them to Section objects. fetchNew and fetchMore
 * both go through fetch, which claims the section by setting isFetching under the section's lock,
 * so only one request per section runs at a time. On success, the section's state changes in one
 * locked block; then each new item is cached and announced, followed by Finished. On failure,
 * Error is posted. fetchSections waits for one Finished or Error from each section before passing
 * the list on.
 */
package flipboard.service

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicInteger

/** Fetches sections' items from the server, a page at a time, and reports on each section's item events. */
object SectionFetcher {
    /**
     * Fetches the first page again, replacing the section's items; [limit] 0 asks for the server's page size.
     * Returns false when a fetch of the section is already running (and none is started).
     */
    @JvmStatic
    @JvmOverloads
    fun fetchNew(section: Section, force: Boolean = false, limit: Int = 0): Boolean = fetch(section, null, limit)

    /** Fetches the next page, when there is one. */
    @JvmStatic
    fun fetchMore(section: Section): Boolean = !section.isEndReached && fetch(section, section.pageKey, 0)

    /**
     * Returns true when a request was started, not when it succeeded.
     */
    private fun fetch(section: Section, pageKey: String?, limit: Int): Boolean {
        synchronized(section) {
            // The check and the set happen under one lock, so two threads cannot both start a
            // fetch.
            if (section.isFetching) return false
            section.isFetching = true
        }
        // A limit of 0 or less becomes null and is left out, and a null pageKey asks for the first
        // page.
        FlipboardManager.instance.flapClient.api.fetchSection(section.remoteId, pageKey, limit.takeIf { it > 0 }, FlipboardManager.instance.user.uid)
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                val page = FeedItemPage(response.items.orEmpty(), response.pageKey != null, pageKey == null)
                // The lock keeps readers that also lock the section from seeing half-applied
                // state.
                synchronized(section) {
                    // A fetch without a page key is a refresh: the first page replaces the old
                    // items instead of adding to them.
                    if (page.refresh) section.items.clear()
                    response.title?.let { section.title = it }
                    response.meta?.let { section.meta = it }
                    section.items.addAll(page.resultItems)
                    // The server's null page key marks the last page, so fetchMore stops there.
                    section.pageKey = response.pageKey
                    section.isEndReached = !page.hasMore
                    // Cleared together with the other state, so a new fetch cannot begin before
                    // this page is applied.
                    section.isFetching = false
                }
                // Events are posted after the lock is released, on the io thread.
                page.resultItems.forEach {
                    FeedItemCache.put(section, it)
                    section.itemEventBus.post(Section.SectionItemEvent.ItemEmitted(it))
                }
                section.itemEventBus.post(Section.SectionItemEvent.Finished(!page.hasMore))
            }, { error ->
                section.isFetching = false
                // Items and pageKey stay as they were, so fetchMore can try the same page again.
                section.itemEventBus.post(Section.SectionItemEvent.Error(error))
            })
        return true
    }

    /** Fetches the first page of each of [sections], then posts them all on [sectionsSubject] (at once when there are none). */
    fun fetchSections(sections: List<Section>, force: Boolean, limit: Int, sectionsSubject: Observer<List<Section>>) {
        // The sections still waiting for an outcome.
        val remaining = AtomicInteger(sections.size)
        // With no sections, nothing would count down to 0, so the empty list is posted at once.
        if (sections.isEmpty()) sectionsSubject.onNext(sections)
        // With 3 sections the count goes 3, 2, 1, 0, and the list is posted once, on the third
        // outcome.
        sections.forEach { section ->
            section.itemEventBus.events().filter { it is Section.SectionItemEvent.Finished || it is Section.SectionItemEvent.Error }.take(1)
                .subscribe { if (remaining.decrementAndGet() == 0) sectionsSubject.onNext(sections) }
            // The listener above is subscribed before this call, so even a very quick outcome is
            // counted. When a fetch is already running, this returns false, but that fetch's
            // outcome still counts.
            fetchNew(section, force, limit)
        }
    }
}
