/*
 * Keeps a bounded log of request URLs and their times, shared across threads; the interceptor adds
 * entries, getEntries copies them, and instance is the one shared log.
 */
package flipboard.io

import flipboard.model.RequestLogEntry
import okhttp3.Interceptor

/** The app's record of its latest requests to the server, oldest first, filled by [interceptor]. */
class RequestLogRepository {
    private val entries = ArrayDeque<RequestLogEntry>()

    /** Records each request that goes through the client it is added to. */
    val interceptor = Interceptor { chain ->
        add(RequestLogEntry(chain.request().url.toString(), System.currentTimeMillis()))
        // The entry is added before proceeding, so requests that later fail are logged too.
        chain.proceed(chain.request())
    }

    @Synchronized
    private fun add(entry: RequestLogEntry) {
        entries.addLast(entry)
        // Keeps at most 200 entries: the 201st pushes out the oldest.
        if (entries.size > MAX_ENTRIES) entries.removeFirst()
    }

    @Synchronized
    fun getEntries(): List<RequestLogEntry> = entries.toList()

    companion object {
        private const val MAX_ENTRIES = 200

        @JvmField
        val instance = RequestLogRepository()
    }
}
