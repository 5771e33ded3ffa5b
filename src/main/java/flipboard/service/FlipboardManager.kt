package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.util.Logger
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File

/**
 * The app's central object: its context, preferences, the server client and the files it watches on the server.
 * Created once by the Application.
 */
class FlipboardManager(val appContext: Context) {

    val prefs: SharedPreferences
        get() = SettingsPreferences.settingsPrefs
    val assets: AssetManager = appContext.assets
    val cacheDir: File = appContext.cacheDir
    val flapClient = FlapClient()
    val networkManager = NetworkManager(appContext)
    val user by lazy { User(prefs.getString(PREF_UID, null) ?: "0") }

    /** "tablet" on a large screen, else "phone": the entry of config.json's "idioms" that applies here. */
    fun deviceIdiom(): String =
        if (appContext.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"

    fun watchedFile(name: String): WatchedFile = synchronized(watchedFiles) {
        watchedFiles.getOrPut(name) { WatchedFile(name, File(appContext.filesDir, "watched")) }
    }

    /** Fetches each watched file from the server in the background; each one that changed posts an update. */
    fun refreshWatchedFiles() {
        WATCHED_FILES.forEach { name ->
            Schedulers.io().scheduleDirect {
                try {
                    watchedFile(name).fetch()
                } catch (e: Exception) {
                    Logger.main.warn("fetching %s failed: %-E", name, e)
                }
            }
        }
    }

    fun onSenecaReferral() {
        prefs.edit().putBoolean("seneca_referral", true).apply()
    }

    /** Answers whether the active network is metered. */
    class NetworkManager(private val context: Context) {
        fun isMetered(): Boolean =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered

        fun isConnected(): Boolean =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
    }

    companion object {
        private const val PREF_UID = "uid"
        /** One per file for the whole process, so that whoever subscribed to a file's updates keeps getting them. */
        private val watchedFiles = mutableMapOf<String, WatchedFile>()
        val WATCHED_FILES = listOf("config.json", "services.json")

        @JvmStatic
        lateinit var instance: FlipboardManager
    }

    fun refreshObservable(): io.reactivex.rxjava3.core.Observable<Unit> = io.reactivex.rxjava3.core.Observable.just(Unit) // TEMP until settings lands

    // TV
    /** Reports an attribution event of [name]. */
    fun trackEvent(name: String) = Adjust.trackEvent(AdjustEvent(name))

    fun runDelayed(delayMs: Long, action: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(action, delayMs)
    }

    /** Drops the items of [section] when the user does not follow it, once a screen no longer shows it. */
    fun releaseSection(section: Section?, owner: Any?) {
        if (section != null && user.sections.none { it.isSameSection(section) }) section.items.clear()
    }
}
