/*
 * Provides named loggers that write formatted messages to Android's log under one shared tag, with
 * each logger's on/off state kept in the "logs" SharedPreferences. The companion keeps a registry
 * that is filled lazily from that file's keys, so initialize must set logPrefs before the registry
 * is first used. setEnabled keeps the file in step by storing only enabled names. An instance's
 * level methods format the message, prefix the logger name except for main, and pass it to
 * logMessage, which splits it into chunks. Loading the companion also installs a crash handler
 * that reports and flushes before passing the exception on to the earlier default handler.
 */
package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import android.util.Log
import androidx.collection.ArrayMap
import common.crash.CrashReporter
import common.util.Format
import core.util.RxUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.io.IOException

class Logger internal constructor(val name: String, private var enabled: Boolean) {

    fun debug(format: String, vararg args: Any) {
        logInternal(Level.DEBUG, format, *args)
    }

    fun debugException(t: Throwable) {
        debug("%-E", t)
    }

    fun error(format: String, vararg args: Any) {
        logInternal(Level.ERROR, format, *args)
    }

    fun errorException(t: Throwable) {
        error("%-E", t)
    }

    fun info(format: String, vararg args: Any) {
        logInternal(Level.INFO, format, *args)
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun setEnabled(enabled: Boolean) {
        // Only a real change touches preferences: enabling stores name=true and disabling removes
        // the key, so every stored key names an enabled logger.
        if (this.enabled != enabled) {
            this.enabled = enabled
            val editor = logPrefs.edit()
            if (enabled) {
                editor.putBoolean(name, true)
            } else {
                editor.remove(name)
            }
            editor.apply()
            logMessage(Level.DEBUG, Format.format("%s: logging %s", name, if (enabled) "on" else "off"))
        }
    }

    fun warn(format: String, vararg args: Any) {
        logInternal(Level.WARN, format, *args)
    }

    fun warnException(t: Throwable) {
        warn("%-e", t)
    }

    @Synchronized
    private fun logInternal(level: Level, format: String, vararg args: Any) {
        // A disabled logger returns before formatting, so its arguments are not formatted at all.
        if (enabled) {
            var fmt = Format.format(format, *args)
            if (name != "main") {
                fmt = Format.format("%s: %s", name, fmt)
            }
            logMessage(level, fmt)
        }
    }

    enum class Level {
        DEBUG, INFO, WARN, ERROR
    }

    companion object {

        @JvmField
        val main = Logger("main", true)

        private val logs: ArrayMap<String, Logger> by lazy {
            // Each stored key becomes an enabled logger, which is how the enabled state carries
            // over to the next run.
            ArrayMap<String, Logger>().also { loggers ->
                for (name in logPrefs.all.keys) {
                    val logger = Logger(name, true)
                    loggers[logger.name] = logger
                }
            }
        }

        private val tagPrefix = "flip" + ""

        val tag: String
            get() = tagPrefix

        // Clients are responsible to call this before any logging
        lateinit var logPrefs: SharedPreferences

        val loggerNames: Collection<String>
            @Synchronized get() {
                // Returns a sorted copy rather than the registry's own key set.
                val names = ArrayList(logs.keys)
                names.sort()
                return names
            }

        private val defaultHandler: Thread.UncaughtExceptionHandler

        init {
            // The earlier default handler is saved before it is replaced, so that CrashHandler can
            // call it last.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler)
        }

        @JvmStatic
        @Synchronized
        fun initialize(context: Context) {
            logPrefs = context.getSharedPreferences("logs", Context.MODE_PRIVATE)
        }

        @JvmStatic
        fun getLogger(name: String): Logger {
            return getOrCreate(name, false)
        }

        @Synchronized
        fun getOrCreate(name: String, enabled: Boolean = false): Logger {
            return logs.getOrPut(name) { Logger(name, enabled) }
        }

        fun subscribeLogCount(): Disposable {
            return RxUtil.wrap(Observable.empty<Any>())
                    .doFinally { logs.size }
                    .subscribe()
        }

        @JvmStatic
        fun logAt(level: Level, format: String, vararg args: Any) {
            // Uses this fixed tag instead of tag. For example, a 5000-char message is logged as
            // pieces of 2048, 2048 and 904 chars, and an empty message logs nothing.
            val defaultTag = "flipapi"
            val msg = Format.format(format, *args)
            var offset = 0
            val len = msg.length
            // Messages are split into chunks of 2048 chars, with no caution on multi-byte characters
            val maxMsgLen = 2048
            while (offset < len) {
                val msgLen = Math.min(len - offset, maxMsgLen)
                val logMsg = msg.substring(offset, offset + msgLen)
                when (level) {
                    Level.DEBUG -> Log.d(defaultTag, logMsg)
                    Level.INFO -> Log.i(defaultTag, logMsg)
                    Level.WARN -> Log.w(defaultTag, logMsg)
                    Level.ERROR -> Log.e(defaultTag, logMsg)
                    else -> {}
                }
                offset += msgLen
            }
        }

        fun logMessage(level: Level, message: String) {
            var offset = 0
            val len = message.length
            // Messages are split into chunks of 2048 chars, with no caution on multi-byte characters
            val maxMsgLen = 2048
            // Chunks the message the same way as logAt, but under the shared tag.
            while (offset < len) {
                val msgLen = Math.min(len - offset, maxMsgLen)
                val logMsg = message.substring(offset, offset + msgLen)
                when (level) {
                    Level.DEBUG -> Log.d(tag, logMsg)
                    Level.INFO -> Log.i(tag, logMsg)
                    Level.WARN -> Log.w(tag, logMsg)
                    Level.ERROR -> Log.e(tag, logMsg)
                    else -> {}
                }
                offset += msgLen
            }
        }

        @JvmStatic
        fun maskValue(numChars: Int, value: String?): String {
            return if (value == null) {
                "n/a"
            } else {
                // Example with numChars 4: "abcdef12" gives "****ef12", "ab" gives "*ab", and null
                // gives "n/a".
                val lastChars = if (value.length > numChars) value.substring(value.length - numChars, value.length) else value
                (if (value.length <= numChars) "*" else "****") + lastChars
            }
        }

        fun readLogcat(): String? {
            var log: String? = null
            try {
                // Dumps the last 500 logcat lines for this process only, in threadtime format; an
                // IOException leaves the result null.
                val process = Runtime.getRuntime().exec("logcat -d -v threadtime -t 500 --pid=" + Process.myPid())
                val logStr = process.inputStream.reader().use { it.readText() }
                process.destroy()
                log = logStr
            } catch (e: IOException) {
                // no logcat
            }

            return log
        }

        private object CrashHandler : Thread.UncaughtExceptionHandler {
            override fun uncaughtException(thread: Thread, ex: Throwable) {
                // Each step is guarded on its own, so a failed report still lets the log flush and
                // the earlier handler run.
                try {
                    CrashReporter.report(thread, ex)
                } catch (e2: Throwable) {
                    e2.printStackTrace()
                }
                try {
                    CrashLog.flush()
                } catch (e2: Throwable) {
                    e2.printStackTrace()
                }
                defaultHandler.uncaughtException(thread, ex)
            }
        }
    }
}
