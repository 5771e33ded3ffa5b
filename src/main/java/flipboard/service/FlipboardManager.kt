/*
 * Holds app-wide services built around one Android context: settings prefs, the server client,
 * network checks, the current User and the watched config files fetched from the server. The
 * companion's instance must be assigned before anything reads it, since User, Section and the
 * other services reach the server through instance.flapClient. The user is built lazily from the
 * uid saved in prefs and replaced on sign-in and logout, so callers should read `user` each time
 * instead of keeping it. Background work goes to RxJava's io scheduler and UI work to a Handler on
 * the main looper.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.View
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.model.FeedItem
import flipboard.model.CommentaryResult
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.FragmentActivity
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.rx.ObserverAdapter
import core.json.JsonUtils
import core.util.subscribeOnIo
import flipboard.model.UserInfo
import flipboard.toolbox.LazyVar
import flipboard.model.ConfigService
import flipboard.preference.CacheSettingsFragment
import flipboard.util.Logger
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.io.IOException
import java.net.URI

/**
 * The app's central object: its context, preferences, the server client and the files it watches on the server.
 * Created once by the Application.
 */
class FlipboardManager(val appContext: Context) {

    /**
     * Read through on every access, so it always gives the shared settings prefs.
     */
    val prefs: SharedPreferences
        get() = SettingsPreferences.settingsPrefs
    val assets: AssetManager = appContext.assets
    /** Where the app caches content: the external or internal cache, as the cache settings choose. */
    val cacheDir: File
        get() = (if (CacheSettingsFragment.getCacheLocation() == CacheSettingsFragment.CacheLocation.EXTERNAL_STORAGE) appContext.externalCacheDir else null) ?: appContext.cacheDir
    val flapClient = FlapClient()
    val networkManager = NetworkManager(appContext)
    /**
     * Built on first read from the saved uid, or "0" (the anonymous user) when none is saved.
     * Building a User starts its state request to the server, so that first read makes a network
     * call.
     */
    var user by LazyVar { User(prefs.getString(PREF_UID, null) ?: "0") }

    /** "tablet" on a large screen, else "phone", unless the developer screen's app mode says: the entry of config.json's "idioms" that applies here. */
    fun deviceIdiom(): String = when (prefs.getString("pref_app_mode_override", null)) {
        "Phone" -> "phone"
        "Tablet" -> "tablet"
        else -> if (appContext.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
    }

    /** Deletes the oldest files in [cacheDir] until what it holds fits the size chosen in the cache settings. */
    fun trimCache() {
        // Sorted oldest first by modification time, so the loop below deletes the oldest first.
        // When the directory cannot be listed (listFiles gives null), nothing happens.
        val files = cacheDir.listFiles()?.sortedBy { it.lastModified() } ?: return
        // The chosen size in bytes: 100 MB gives 104,857,600.
        val cap = CacheSettingsFragment.getCacheSize().sizeMegabytes * 1024L * 1024L
        // The size before deleting. For files of 40, 30 and 50 MB (oldest first) and a 100 MB cap:
        // 120 > 100, so the 40 MB file goes; 80 fits, and the loop stops.
        var size = files.sumOf { it.length() }
        for (file in files) {
            if (size <= cap) break
            size -= file.length()
            file.delete()
        }
    }

    /**
     * The lock guards the shared map, because refreshWatchedFiles calls this from several io
     * threads at once. getOrPut keeps one WatchedFile per name, stored under filesDir/watched.
     */
    fun watchedFile(name: String): WatchedFile = synchronized(watchedFiles) {
        watchedFiles.getOrPut(name) { WatchedFile(name, File(appContext.filesDir, "watched")) }
    }

    /** Fetches each watched file from the server in the background; each one that changed posts an update. */
    fun refreshWatchedFiles() {
        // Each name gets its own io task, so one slow fetch does not hold up the others.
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
        // Once set, the "seneca_referral" flag stays true; nothing shown here clears it.
        prefs.edit().putBoolean("seneca_referral", true).apply()
    }

    /** Answers whether the active network is metered. */
    class NetworkManager(private val context: Context) {
        /**
         * Asks about the network active at the moment of the call, not one remembered earlier.
         */
        fun isMetered(): Boolean =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered

        /**
         * False when there is no active network at all.
         */
        fun isConnected(): Boolean =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
    }

    // sign-in
    /** Makes the account [info] tells of the app's user, keeping its uid and account for the next start. */
    fun setSignedInUser(info: UserInfo) {
        // Without a uid, nothing is saved and the current user stays.
        val uid = info.uid ?: return
        // The account is kept as JSON under "account_" plus the uid, where
        // User.getAccount("flipboard") reads it back. apply() writes in the background.
        prefs.edit().putString(PREF_UID, uid).putString(User.PREF_ACCOUNT + uid, JsonUtils.toJson(Account("flipboard", info.name, info.username))).apply()
        // The same uid keeps the existing User with its sections and state. A different uid makes
        // a new User, which fetches its own state.
        if (user.uid != uid) user = User(uid)
    }

    /** Sends the user's new details to the server; the account the server answers with becomes the user's. */
    fun updateAccountInfo(name: String, avatar: String?, description: String?, username: String): Observable<UserInfo> =
        flapClient.api.updateAccount(user.uid, name, avatar, username).subscribeOnIo()
            .map { if (!it.success) throw IOException(it.errormessage) else it.also(::setSignedInUser) }

    /**
     * "medium" picks the sans-serif-medium family in normal style, "bold" picks sans-serif in
     * bold, and any other weight gives regular sans-serif.
     */
    fun getTypefaceForWeight(weight: String): Typeface =
        Typeface.create(if (weight == "medium") "sans-serif-medium" else "sans-serif", if (weight == "bold") Typeface.BOLD else Typeface.NORMAL)

    val titleTypeface get() = getTypefaceForWeight("medium")
    val bodyTypeface get() = getTypefaceForWeight("normal")

    /** This app is not the briefing edition. */
    fun isBriefing() = false

    /** [url] resolved against the server's address, so config may give paths. */
    fun getUrl(url: String): String = URI(FlapBaseUrlOverride.baseUrl.trimEnd('/') + "/").resolve(url).toString()

    // item actions
    val defaultTypeface get() = bodyTypeface
    /**
     * Follows the layout direction of the app's current configuration, for example under an Arabic
     * or Hebrew locale.
     */
    fun isRtl() = appContext.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    /**
     * isBriefing is always false, so this and isBriefingPlusMode are always false too.
     */
    fun shouldHideFollowButtons() = isBriefing()
    fun isBriefingPlusMode() = isBriefing()
    /** Only the briefing edition lets the user mute its special feeds. */
    fun canMuteSpecialFeeds() = isBriefing()

    // people and profiles
    val userListService by lazy { UserListService() }

    /**
     * On the main thread the runnable runs inline, before this returns; from any other thread it
     * is posted and runs later.
     */
    fun runOnUiThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }

    /**
     * The runnable runs on RxJava's shared io pool.
     */
    fun runInBackground(runnable: Runnable) {
        Schedulers.io().scheduleDirect(runnable)
    }

    /** The service of this id as services.json describes it, or a bare one when it is unknown. */
    fun getConfigService(id: String?): ConfigService = ServiceRegistry.servicesById[id] ?: ConfigService()

    /**
     * State shared by the whole process, not tied to one FlipboardManager.
     */
    companion object {
        private const val PREF_UID = "uid"
        /** One per file for the whole process, so that whoever subscribed to a file's updates keeps getting them. */
        private val watchedFiles = mutableMapOf<String, WatchedFile>()
        // The files refreshWatchedFiles fetches, each through its own WatchedFile.
        val WATCHED_FILES = listOf("config.json", "services.json")

        // Reading this before the Application assigns it throws
        // UninitializedPropertyAccessException.
        @JvmStatic
        lateinit var instance: FlipboardManager

        /** Set where Smart Lock must not be asked for credentials. */
        var smartLockDisabled = false
    }

    /**
     * Bound to the main looper, so everything posted through it runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The delay comes first, so a trailing lambda can follow it.
     */
    fun postDelayed(delayMs: Long, action: () -> Unit) {
        mainHandler.postDelayed(action, delayMs)
    }

    // What the feed's cards ask for: the main thread, typefaces, feed settings, magazines and item activity.
    fun postOnMainThread(runnable: Runnable) {
        // Always posts, even when already on the main thread, unlike runOnUiThread; the runnable
        // runs after the current work.
        mainHandler.post(runnable)
    }

    val boldTypeface: Typeface get() = Typeface.DEFAULT_BOLD
    val regularTypeface: Typeface get() = Typeface.DEFAULT
    val storyboardTypeface: Typeface get() = Typeface.SERIF
    fun topicTypeface(): Typeface = Typeface.DEFAULT_BOLD
    fun recommendedTypeface(): Typeface = Typeface.DEFAULT_BOLD
    /**
     * Full bleed is on unless the user turned it off; item spacing is off unless turned on.
     */
    val isFullBleedEnabled get() = prefs.getBoolean("pref_key_full_bleed", true)
    val isItemSpacingEnabled get() = prefs.getBoolean("pref_key_item_spacing", false)
    /**
     * An inner class instance, so it reads this manager's network checks.
     */
    val contentPrefs = ContentPrefs()
    val magazineService = MagazineService()

    /** Fetches the activity (metrics, comments) of the items with these activity ids; [callback] gets each one's, off the main thread. */
    fun fetchCommentary(activityIds: List<String>, callback: (CommentaryResult.Item) -> Unit) {
        // Errors are dropped, and the callback runs on the io thread once per item. A result
        // without items calls it not at all.
        flapClient.api.activity(activityIds).subscribeOn(Schedulers.io()).subscribe({ it.items?.forEach(callback) }, {})
    }

    /** Whether content must be spared: on a metered network (limited) or with the system's data saver on. */
    inner class ContentPrefs {
        /**
         * Fetched on each access instead of being kept.
         */
        private val connectivity get() = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val isLimited get() = networkManager.isMetered()
        /**
         * Only the ENABLED status counts. An app the user exempted from data saver (WHITELISTED)
         * reads as off.
         */
        val isDataSaver get() = connectivity.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
    }

    // notifications
    /** Tells the server that the user has read these notifications of [section]. */
    fun markNotificationsRead(section: Section, items: List<FeedItem>) {
        // Items without an id are left out of the request, and the answer is ignored.
        flapClient.api.markNotificationsRead(section.remoteId, items.mapNotNull { it.id }, user.uid)
            .subscribeOn(Schedulers.io()).subscribe(ObserverAdapter())
    }

    // settings
    private val packageInfo get() = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
    /**
     * Empty when the package reports no version name.
     */
    val versionName: String get() = packageInfo.versionName ?: ""
    /**
     * The long version code, which on newer Android includes the major part as well.
     */
    val buildNumber: Long get() = PackageInfoCompat.getLongVersionCode(packageInfo)
    /**
     * True when the installed build is marked debuggable.
     */
    val isDeveloperBuild get() = appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    val videoPlaybackSettings = VideoPlaybackSettings()

    /**
     * False until the server's state arrives, since the default state has no password.
     */
    fun hasPasswordLogin() = user.stateCopy.state.hasPassword

    /** Syncs the user's state (accounts, mutes, push settings) from the server. */
    fun refreshObservable(): Observable<User.StateCopy> = user.refreshState()

    /** Tells the server, then continues as the anonymous user and closes [activity]. */
    fun logout(activity: FragmentActivity?) {
        // doFinally runs after the server call ends in success or failure. The local sign-out
        // below happens either way, on the thread applySchedulers chooses.
        flapClient.api.logout(user.uid).applySchedulers().doFinally {
            prefs.edit().remove(PREF_UID).apply()
            // The new anonymous User starts its own state request when it is built.
            user = User("0")
            activity?.finish()
        }.subscribe(ObserverAdapter())
    }

    /**
     * The User object itself serves as the store for push settings.
     */
    fun getPushSettingsStore() = user

    /** The label of a push-notification setting key, from the app's strings ("push_setting_<key>") or the key itself. */
    fun getPushNotificationSettingTitle(key: String): CharSequence =
        appContext.resources.getIdentifier("push_setting_$key", "string", appContext.packageName)
            .let { if (it == 0) key else appContext.getText(it) }

    /** When videos may play: the key of a VideoPlaybackMode, kept in the settings. */
    class VideoPlaybackSettings {
        /**
         * "enabled" when nothing has been saved yet.
         */
        val key: String get() = SettingsPreferences.settingsPrefs.getString("video_playback_mode", null) ?: "enabled"
        fun setKey(key: String) = SettingsPreferences.settingsPrefs.edit().putString("video_playback_mode", key).apply()
    }

    // What the comments screen reads: the signed-in user and the bold typeface.
    val currentUser get() = user
    val bold: Typeface get() = Typeface.DEFAULT_BOLD

    // TV
    /** Reports an attribution event of [name]. */
    fun trackEvent(name: String) = Adjust.trackEvent(AdjustEvent(name))

    /** Drops the items of [section] when the user does not follow it, once a screen no longer shows it. */
    fun releaseSection(section: Section?, owner: Any?) {
        // Followed sections keep their items; others are emptied. Sameness is by remote id,
        // through isSameSection.
        if (section != null && user.sections.none { it.isSameSection(section) }) section.items.clear()
    }

    /**
     * True on a screen at least 600dp wide, or when the developer override says "Tablet".
     */
    fun isLargeScreen() = deviceIdiom() == "tablet"
}
