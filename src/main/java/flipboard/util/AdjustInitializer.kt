/*
 * Sets up the Adjust SDK in the production environment and routes each deep link it reports into
 * analytics and app state. The listener records a usage event, fills DeepLinkAttribution with
 * where the user came from, stores a promotion id when there is one, and returns false so Adjust
 * does not open the link itself. After Adjust.onCreate, a lifecycle callback passes each
 * activity's resume and pause to Adjust. Each call to initialize registers another callback, so it
 * belongs in one-time application startup.
 */
package flipboard.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.OnDeeplinkResponseListener
import flipboard.service.SettingsPreferences.noBackupPrefs
import flipboard.toolbox.usage.UsageEvent
import shared.deeplink.DeepLinkAttribution

object AdjustInitializer {

    @JvmStatic
    fun initialize(application: Application, appToken: String) {
        val config = AdjustConfig(application, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION)
        config.setOnDeeplinkResponseListener(OnDeeplinkResponseListener { uri ->
            val section = uri.getQueryParameter("section_id")
            val navFrom = uri.getQueryParameter("from")
            // Any UserState value other than 3 is reported as a new user.
            val isNewUser = UserState.getState() != 3

            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
                    .set(UsageEvent.CommonEventData.url, uri.toString())
                    .set(UsageEvent.CommonEventData.method, if (isNewUser) UsageEvent.MethodEventData.new_user else UsageEvent.MethodEventData.existing_user).apply {
                        // nav_from and section_id are added to the event only when the link's
                        // query has them; a missing parameter is left out rather than sent as
                        // null.
                        navFrom?.let {
                            set(UsageEvent.CommonEventData.nav_from, it)
                        }
                        section?.let {
                            set(UsageEvent.CommonEventData.section_id, it)
                        }
                    }
                    .submit()
            DeepLinkAttribution.apply {
                setNavFrom(navFrom)
                // A link with from=home and no section_id gets a fixed default section id. For
                // example, "?from=home" sets that default, while "?from=home&section_id=x" keeps
                // "x".
                setSectionId(if (section == null && navFrom == "home") "flipboard/coverstories" else section)
                setUrl(uri.toString())
            }
            val uuid = uri.getQueryParameter("promotion_id")
            // The promotion id is kept only when from is "promotion" and promotion_id is present;
            // apply() writes the preference asynchronously.
            if (navFrom == "promotion" && uuid != null) {
                noBackupPrefs.edit().putString("install_promotion_id", uuid).apply()
            }
            // Return false to instruct the Adjust SDK to not launch it.
            false
        })
        Adjust.onCreate(config)

        application.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }

    /**
     * Only pause and resume are forwarded to Adjust; the other lifecycle events do nothing.
     */
    private class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) = Adjust.onPause()

        override fun onActivityResumed(activity: Activity) = Adjust.onResume()

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityDestroyed(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}
    }
}
