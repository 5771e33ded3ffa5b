/*
 * Flushes buffered standard output and error so any pending lines reach the log.
 */
package flipboard.util

/** The crash log: the process's standard streams, flushed before the process dies. */
object CrashLog {
    fun flush() {
        System.out.flush()
        System.err.flush()
    }
}
