/*
 * Reads the Play install referrer once, after the app first reaches the started state, and turns
 * its query parameters into stored preferences and a usage event. readInstallReferrer subscribes
 * to app states and, on the first Started state, opens the referrer connection and drops the
 * subscription. An OK connection passes the referrer string and click time to
 * processReferrerQuery. It then marks the referrer as read in the no-backup preferences, so later
 * calls return at once. The query handling follows a flipit link only within one hour of the
 * click, records attribution, and saves campaign and source values.
 */
package flipboard.service

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import core.debug.DebugLog
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.rx.ObserverAdapter
import core.util.state.AppState
import core.util.state.AppStateMonitor
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import io.reactivex.rxjava3.disposables.Disposable
import flipboard.service.SettingsPreferences.noBackupPrefs
import flipboard.service.SettingsPreferences.settingsPrefs
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.concurrent.TimeUnit

/**
 * Track and save how the user got to the app; e.g. via a referral URL.
 */
object InstallReferrerTracker {
    private val logger = Logger.getOrCreate("install_referrer")
    /**
     * The install must happen within this span after the referrer click for the flipit link to be
     * followed.
     */
    private val referrerWindowMillis = TimeUnit.HOURS.toMillis(1)

    private fun startReferrerConnection(context: Context) {
        val referrerClient = InstallReferrerClient.newBuilder(context).build()

        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerServiceDisconnected() {

            }

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // The read flag is set only on an OK response, so after any other code the next
                // readInstallReferrer call tries again.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    logger.debug("InstallReferrer connected")
                    val response = referrerClient.installReferrer
                    // Click time arrives in seconds and is converted to milliseconds before the
                    // window check.
                    val referrerClickTime = response.referrerClickTimestampSeconds
                    response.installReferrer?.let {
                        if (it.isNotBlank()) {
                            processReferrerQuery(it, TimeUnit.SECONDS.toMillis(referrerClickTime))
                        }
                    }
                    with(noBackupPrefs.edit()) {
                        putBoolean("pref_install_referrer_is_read", true)
                        apply()
                    }
                }
                // The connection is closed after every setup result, OK or not.
                referrerClient.endConnection()
            }
        })
    }

    private fun processReferrerQuery(queryString: String, referrerClickTimeMillis: Long) {
        // The referrer is a raw query string, so it is appended to a fixed store URL to parse its
        // parameters; if that does not form a valid URL, nothing below runs.
        logger.debug("query string: %s", queryString)
        "https://play.google.com/store/apps/details?$queryString".toHttpUrlOrNull()?.let { urlWithQuery ->
            val installTimeMillis = System.currentTimeMillis()
            // E.g. a click at 1,000 s gives 1,000,000 ms and a window end of 4,600,000 ms;
            // installs later than that skip the flipit link.
            val referralWindowEndMillis = referrerClickTimeMillis + referrerWindowMillis
            val isWithinReferralWindow = installTimeMillis <= referralWindowEndMillis

            val flipItUrl = urlWithQuery.queryParameter("flipit")
            if (isWithinReferralWindow && !flipItUrl.isNullOrBlank()) {
                logger.debug("link.example URL: %s", flipItUrl)
                // Expands the short link through the API and stores the full URL for a later
                // redirect; failures are only logged.
                FlipboardManager.instance.flapClient.api
                        .lengthenUrl(flipItUrl)
                        .applySchedulers()
                        .doOnNext { url ->
                            logger.debug("lengthen URL response: %s", url)
                            with(settingsPrefs.edit()) {
                                putString("key_playstore_flipit_redirect", url.toString())
                                apply()
                            }
                            DebugLog.record(url)
                            DebugLog.flush()
                        }
                        .doOnError { e ->
                            DebugLog.logError(e)
                        }
                        .subscribe(ObserverAdapter())
            }

            val campaign = urlWithQuery.queryParameter("utm_campaign")
            val source = urlWithQuery.queryParameter("utm_source")
            val medium = urlWithQuery.queryParameter("utm_medium")

            // Any exception while building or submitting the event is swallowed, so the preference
            // writes below still run.
            @Suppress("TooGenericExceptionCaught")
            try {
                with(UsageEvent.create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.app)) {
                    set(UsageEvent.CommonEventData.target_id, campaign)
                    set(UsageEvent.CommonEventData.type, urlWithQuery.queryParameter("utm_content"))
                    set(UsageEvent.CommonEventData.item_type, urlWithQuery.queryParameter("utm_term"))
                    set(UsageEvent.CommonEventData.source, source)
                    set(UsageEvent.CommonEventData.method, medium)
                    set(UsageEvent.CommonEventData.url, flipItUrl)
                    submit()
                }
            } catch (ignored: Exception) {
            }

            // A seneca medium with a non-blank source notifies the manager and stores that source
            // as installed_version.
            if (medium == "seneca" && !source.isNullOrBlank()) {
                FlipboardManager.instance.onSenecaReferral()
                with(settingsPrefs.edit()) {
                    putString("installed_version", source)
                    apply()
                }
            }

            with(settingsPrefs.edit()) {
                // from_briefing is only ever set to true here and never cleared, while campaign is
                // written for every parsed referrer, even when it is null.
                if (source == "briefing") {
                    putBoolean("from_briefing", true)
                }

                putString("campaign", campaign)
                apply()
            }
        }
    }

    private var referrerSubscription: Disposable? = null

    fun readInstallReferrer(context: Context) {
        // Returns at once after an earlier OK response has set the read flag.
        if (noBackupPrefs.getBoolean("pref_install_referrer_is_read", false)) return

        val observer = ObserverAdapter<AppState>()
        AppStateMonitor.states()
                .filter { state ->
                    state is AppState.Started
                }
                .doOnNext {
                    startReferrerConnection(context)

                    // Disposing after the first Started state keeps the connection from starting
                    // again on later states.
                    referrerSubscription?.dispose()
                    referrerSubscription = null
                }
                .subscribeWith(observer)
        // Kept so that the doOnNext above can dispose it.
        referrerSubscription = observer
    }
}
