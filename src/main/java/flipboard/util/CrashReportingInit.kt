/*
 * Sets a CrashListener on App Center Crashes, then starts App Center with the given secret and
 * only the Crashes service.
 */
package flipboard.util

import android.app.Application
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes

object CrashReportingInit {

    @JvmStatic
    fun initialize(application: Application, appSecret: String) {
        Crashes.setListener(CrashListener())

        AppCenter.start(application, appSecret, Crashes::class.java)
    }
}
