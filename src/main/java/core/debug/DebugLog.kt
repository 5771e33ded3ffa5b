/*
 * Buffers debug text in a list locked on itself, so any thread may record. flush prints the lines
 * in order and empties the buffer, while logError bypasses the buffer.
 */
package core.debug

import android.util.Log

/** Debug records kept in memory until [flush] writes them to logcat. */
object DebugLog {
    private const val TAG = "DebugLog"
    private val pending = mutableListOf<String>()

    fun record(value: Any?) {
        synchronized(pending) { pending += value.toString() }
    }

    fun flush() {
        synchronized(pending) {
            pending.forEach { Log.d(TAG, it) }
            pending.clear()
        }
    }

    fun logError(t: Throwable) {
        Log.e(TAG, t.toString(), t)
    }
}
