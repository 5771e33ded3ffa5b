/*
 * Runs the app's start-up steps once per process, in this order: logging and app-state tracking,
 * then the FlipboardManager singleton, night mode, crash reporting and attribution with keys taken
 * from resources, the install referrer, remote config, the service registry and, last, the watched
 * files.
 */
package flipboard.app

import android.app.Application
import core.util.state.AppStateMonitor
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.InstallReferrerTracker
import flipboard.service.ServiceRegistry
import flipboard.util.AdjustInitializer
import flipboard.util.CrashReportingInit
import flipboard.util.DayNightManager
import flipboard.util.Logger

/** Sets up what the app needs at start: its manager, logging, crash reporting, attribution and remote config. */
open class FlipboardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Logger.initialize(this)
        AppStateMonitor.init(this)
        FlipboardManager.instance = FlipboardManager(this)
        DayNightManager.applyNightMode()
        CrashReportingInit.initialize(this, getString(R.string.app_center_secret))
        AdjustInitializer.initialize(this, getString(R.string.adjust_app_token))
        InstallReferrerTracker.readInstallReferrer(this)
        ConfigLoader.loadConfig()
        // The value is discarded; reading it only makes the property's first-access work happen at
        // start.
        ServiceRegistry.servicesById
        FlipboardManager.instance.refreshWatchedFiles()
    }
}
