/*
 * Sends a throwable to the crash-reporting library as a tracked error with one thread-name
 * property and no attachments.
 */
package common.crash

import com.microsoft.appcenter.crashes.Crashes

/** Hands a crash to the crash-reporting service, with the name of the thread it happened on. */
object CrashReporter {
    @JvmStatic
    fun report(thread: Thread, t: Throwable) {
        Crashes.trackError(t, mapOf("thread" to thread.name), null)
    }
}
