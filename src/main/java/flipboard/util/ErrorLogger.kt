/*
 * Writes a recovered error, with an optional message, to the main log, then reports it together
 * with the current thread to the crash reporter.
 */
package flipboard.util

import common.crash.CrashReporter

/** Logs an error that the app recovered from and reports it to the crash-reporting service. */
object ErrorLogger {
    @JvmStatic
    @JvmOverloads
    fun logException(t: Throwable, message: String? = null) {
        // A null message is logged as an empty prefix.
        Logger.main.error("%s %-E", message ?: "", t)
        CrashReporter.report(Thread.currentThread(), t)
    }
}
