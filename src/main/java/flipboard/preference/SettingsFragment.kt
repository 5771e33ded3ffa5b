package flipboard.preference

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.app.CcpaConsentManager
import flipboard.app.GdprConsentManager
import flipboard.core.R
import flipboard.service.ConfigLoader
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.SimpleObserver
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityHelper
import flipboard.util.DayNightManager
import flipboard.util.FlipboardNavigator
import flipboard.util.ImageLoader
import flipboard.util.ThanksManager
import flipboard.widget.FlipboardWidgetManager

/**
 * Builds the whole settings screen in code. Arguments may carry ARGUMENT_DIALOG_TO_OPEN to open
 * one dialog at once (see newInstance and k2).
 */
class SettingsFragment : PreferenceFragmentCompat() {

    private fun addFeedPreferences(screen: PreferenceScreen) {
        val feedCategory = PreferenceCategory(N0()).apply {
            Y0(R.string.settings_feed_category)
            p1(0)
            J0(false)
        }
        screen.h1(feedCategory)

        val context = R2()

        /**
         * TOGGLE_STATUS_UPDATES
         */
        val statusUpdatesPref = FLCheckBoxPreference(context).apply {
            L0("show_status_updates")
            Y0(R.string.settings_show_status_updates)
            D0(true)
            clickMessage = "546"
            J0(false)
        }
        feedCategory.h1(statusUpdatesPref)

        // This entry appears only when GIFs can animate. Otherwise no preference with the
        // "animate_gifs" key is on screen, and its stored value is left as it is.
        if (ImageLoader.canAnimateGifs()) {
            val animate_gifs = FLCheckBoxPreference(context).apply {
                L0("animate_gifs")
                Y0(R.string.settings_animate_gifs)
                D0(true)
                clickMessage = "548"
                J0(false)
            }
            feedCategory.h1(animate_gifs)
        }

        val fullscreen = FLCheckBoxPreference(context).apply {
            L0("fullscreen")
            Y0(R.string.settings_fullscreen)
            D0(false)
            clickMessage = "549"
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(clicked: Preference): Boolean {
                    // The setting is applied right away only when the host is a FlipboardActivity.
                    // Either way the click is reported as handled.
                    val activity = G0() as? FlipboardActivity
                    activity?.applyFullscreenSetting()
                    return true
                }
            })
            J0(false)
        }
        feedCategory.h1(fullscreen)

        val pref_key_autoplay_video_in_feeds =
            FLCheckBoxPreference(context)
                .apply {
                    L0("pref_key_autoplay_video_in_feeds")
                    Y0(R.string.settings_autoplay_video_in_feeds)
                    D0((true))
                    clickMessage = "805"
                    setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                        override fun onPreferenceClick(clicked: Preference): Boolean {
                            // The action is toggle_on in both directions. Whether autoplay was
                            // switched on or off is carried only in the type field, as the on or
                            // off string.
                            UsageEvent.create(UsageEvent.EventAction.toggle_on, UsageEvent.EventCategory.general)
                                .set(UsageEvent.CommonEventData.type, i1(if (h1()) R.string.autoplay_video_on else R.string.autoplay_video_off))
                                .submit()
                            return true
                        }
                    })
                    J0(false)
                }
        feedCategory.h1(pref_key_autoplay_video_in_feeds)
    }

    private fun addAccountPreferences(screen: PreferenceScreen) {
        val accountCategory = PreferenceCategory(N0()).apply {
            Y0(R.string.settings_account_category)
            J0(false)
        }
        screen.h1(accountCategory)

        val aboutPrefs = Preference(N0()).apply {
            Y0(R.string.settings_about)
            val appName = i1(R.string.app_name)
            // The summary reads "<app name> <versionName>, <buildNumber>", for example "App 4.2,
            // 3150".
            FlipboardManager.instance.let {
                W0("$appName ${it.versionName}, ${it.buildNumber}")
            }
            setIntent(Intent(r(), AboutActivity::class.java))
            J0(false)
        }
        accountCategory.h1(aboutPrefs)

        /**
         * Manage Account
         */
        val manageAccountPrefs =
            Preference(N0())
                .apply {
                    Y0(R.string.settings_manage_account)
                    setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                        override fun onPreferenceClick(clicked: Preference): Boolean {
                            G0()?.let {
                                ActivityHelper.showManageAccount(it)
                            }
                            return true
                        }
                    })
                    J0(false)
                }
        accountCategory.h1(manageAccountPrefs)

        /**
         * Login options for signed-in users without a password login
         */
        val flipboardManager = FlipboardManager.instance
        if (flipboardManager.user.isSignedIn) {

            // Signed-in users get extra items only when they have no password login. Both items
            // open the same login flow and differ only in the linkedToTwitter flag.
            if (!flipboardManager.hasPasswordLogin()) {
                val changePasswordPrefs =
                    Preference(N0())
                        .apply {
                            Y0(R.string.settings_create_password)
                            V0(R.string.settings_create_password_description)
                            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                                override fun onPreferenceClick(clicked: Preference): Boolean {
                                    showLoginDialog(false)
                                    return true
                                }
                            })
                            J0(false)
                        }
                accountCategory.h1(changePasswordPrefs)

                val linkTwitterAccountPrefs =
                    Preference(N0())
                        .apply {
                            Y0(R.string.settings_link_account)
                            V0(R.string.settings_link_account_description)
                            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                                override fun onPreferenceClick(clicked: Preference): Boolean {
                                    showLoginDialog(true)
                                    return true
                                }
                            })
                            J0(false)
                        }
                accountCategory.h1(linkTwitterAccountPrefs)
            }
        } else {
            /**
             * Sign in
             */
            val signInPrefs =
                Preference(N0())
                    .apply {
                        Y0(R.string.settings_sign_in)
                        setIntent(Intent(r(), UpdateAccountActivity::class.java))
                        J0(false)
                    }
            accountCategory.h1(signInPrefs)

            /**
             * User Accounts Settings
             */
            val accountsSettingsPrefs =
                Preference(N0())
                    .apply {
                        Y0(R.string.settings_accounts)
                        setIntent(GenericFragmentActivity.createIntent(r(), i1(R.string.settings_accounts), 2, "settings"))
                        J0(false)
                    }
            accountCategory.h1(accountsSettingsPrefs)

            /**
             * manage subscription
             */
            if (ThanksManager.hasThanksAccount()) {
                val manageSubscriptionPrefs =
                    Preference(N0())
                        .apply {
                            Y0(R.string.settings_manage_subscription)
                            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                                override fun onPreferenceClick(clicked: Preference): Boolean {
                                    val context = clicked.r()
                                    ThanksManager.openManageSubscriptions(context, false, "settings")
                                    return true
                                }
                            })
                            J0(false)
                        }
                accountCategory.h1(manageSubscriptionPrefs)
            }

            /**
             * Log Out
             */
            val logoutPrefs =
                Preference(N0())
                    .apply {
                        Y0(R.string.settings_log_out)
                        setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                            override fun onPreferenceClick(clicked: Preference): Boolean {
                                val dialogBuilder = MaterialAlertDialogBuilder(clicked.r())
                                dialogBuilder.setTitle(getString(R.string.log_out_confirm_title_format, i1(R.string.app_name)))
                                    .f(R.string.log_out_confirm_message)
                                    .setPositiveButton(
                                        R.string.settings_log_out,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(
                                                di: DialogInterface,
                                                i: Int
                                            ) {
                                                // Logout runs only from the positive button. The
                                                // negative button has no listener, so Cancel just
                                                // closes the dialog.
                                                flipboardManager.logout(G0())
                                            }
                                        }
                                    )
                                    .setNegativeButton(R.string.cancel_button, null)
                                    .s()
                                return true
                            }
                        })
                        J0(false)
                    }
            accountCategory.h1(logoutPrefs)
        }
    }

    private fun addDeveloperPreferences(screen: PreferenceScreen) {
        /**
         * Developer settings
         */
        if (!FlipboardManager.instance.isDeveloperBuild) return
        val debugCategory =
            PreferenceCategory(N0()).apply {
                Y0(R.string.settings_developer_category)
                J0(false)
            }
        screen.h1(debugCategory)

        val toolsPrefs =
            Preference(N0())
                .apply {
                    a1("Tools")
                    G0(DebugSettingsFragment::class.java.name)
                    J0(false)
                }
        debugCategory.h1(toolsPrefs)

        val hintsAndEduPrefs =
            Preference(N0())
                .apply {
                    a1("Edu & Hints")
                    G0(ResetEduFragment::class.java.name)
                    J0(false)
                }
        debugCategory.h1(hintsAndEduPrefs)

        val adsPrefs =
            Preference(N0())
                .apply {
                    a1("Ads")
                    G0(AdsPreferenceFragment::class.java.name)
                    J0(false)
                }
        debugCategory.h1(adsPrefs)

        val labsPrefs =
            Preference(N0())
                .apply {
                    a1("Labs")
                    G0(FeatureFlagsFragment::class.java.name)
                    J0(false)
                }
        debugCategory.h1(labsPrefs)
        val experimentsPrefs =
            Preference(N0())
                .apply {
                    a1("Experiments")
                    G0(ExperimentSettingsFragment::class.java.name)
                    J0(false)
                }
        debugCategory.h1(experimentsPrefs)

        val debugLogsPrefs =
            Preference(N0())
                .apply {
                    a1("Debug Logs")
                    G0(FlagsPreferenceFragment::class.java.name)
                    J0(false)
                }
        debugCategory.h1(debugLogsPrefs)
    }

    private fun addContentPreferences(screen: PreferenceScreen) {
        val contentCategory = PreferenceCategory(N0()).apply {
            Y0(R.string.settings_content_category)
            J0(false)
        }
        val context = R2()
        screen.h1(contentCategory)

        /**
         * Theme
         */
        Preference(context).apply {
            Y0(R.string.settings_theme)
            W0(i1(DayNightManager.instance.mode.displayNameResId))
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(clicked: Preference): Boolean {
                    DayNightManager.instance.showModeDialog(context) { modeName ->
                        W0(modeName)
                    }
                    return true
                }
            })
            J0(false)
        }.apply(contentCategory::h1)

        /**
         * Content guide
         */
        FLPreference(context).apply {
            Y0(R.string.settings_content_guide)
            clickMessage = "395"
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(clicked: Preference): Boolean {
                    ContentGuideManager.showEditionPickerWithCallback(context) {
                        W0(getContentGuideName())
                    }
                    return true
                }
            })

            // The summary stays empty until the content guide has been fetched, and is then set on
            // the main thread. The edition picker callback above refreshes it again after a
            // change.
            ContentGuideManager.fetchContentGuide()
                .observeOnMain()
                .E { h ->
                    W0(getContentGuideName())
                }
                .c(SimpleObserver())
            J0(false)
        }.apply(contentCategory::h1)

        val prefs = ConfigLoader.loadConfig()
        val manager = FlipboardManager.instance
        // Push settings appear only when both the grouped config and the user's push settings are
        // non-null. If either is missing, the entry is left out.
        if ((prefs.pushNotificationSettingsGrouped != null &&
                    manager.user.pushSettings != null)
        ) {
            FLPreference(context).apply {
                Y0(R.string.settings_push_notifications)
                G0(PushNotificationSettingsFragment::class.java.name)
                clickMessage = "539"
                J0(false)
            }.apply(contentCategory::h1)
        }

        val blockedUserPref = Preference(context).apply {
            Y0(R.string.settings_blocked_users)
            setIntent(Intent(context, ManageBlockedUsersActivity::class.java))
            J0(false)
        }
        contentCategory.h1(blockedUserPref)
        val mutedAuthorPref = Preference(context).apply {
            Y0(R.string.settings_muted_authors)

            W0(getMutedAuthorsSummary())
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                // Request code 1338. The summary is recomputed whenever MuteActivity returns,
                // whatever the result code, so it reflects mutes changed there. Nothing opens if
                // the host is not a FlipboardActivity.
                override fun onPreferenceClick(clicked: Preference): Boolean {
                    (G0() as? FlipboardActivity)?.startActivityForResult(Intent(context, MuteActivity::class.java), 1338, FlipboardActivity.ActivityResultListener { requestCode, resultCode, data ->
                        W0(getMutedAuthorsSummary())
                    })
                    return true
                }
            })
            J0(false)
        }
        contentCategory.h1(mutedAuthorPref)

        /**
         * Widget update interval
         */
        val widgetUpdatePref = Preference(context)
        // The dialog callback's updateInterval shadows this one. That way the summary shows the
        // newly chosen interval, not the one read when the screen was built.
        FlipboardWidgetManager.currentUpdateInterval().let { updateInterval ->
            widgetUpdatePref.Y0(R.string.settings_widget_update_interval)
            widgetUpdatePref.W0(i1(updateInterval.displayNameResId))
            widgetUpdatePref.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(clicked: Preference): Boolean {
                    FlipboardWidgetManager.showUpdateIntervalDialog(context) { updateInterval ->
                        widgetUpdatePref.W0(i1(updateInterval.displayNameResId))
                    }
                    return true
                }
            })
            widgetUpdatePref.J0(false)
        }
        contentCategory.h1(widgetUpdatePref)

        /**
         * When to play videos
         * Dialog
         */
        val prefs_when_to_play_videos = Preference(context).apply {
            Y0(R.string.settings_video_playback)
            // This uses the same lookup and ENABLED fallback as showModePicker. Keep them in step
            // so the summary and the checked item agree when the stored key matches no mode.
            W0(i1((VideoPlaybackMode.values()
                .find { it.key == FlipboardManager.instance.videoPlaybackSettings.key }
                ?: VideoPlaybackMode.ENABLED)
                .displayNameResId))
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(clicked: Preference): Boolean {
                    showModePicker { mode ->
                        W0(i1(mode.displayNameResId))
                    }
                    return true
                }
            })
            J0(false)
        }
        contentCategory.h1(prefs_when_to_play_videos)

        /**
         * Cache
         * Cache Content
         */
        FLPreference(context).apply {
            // preferenceChangeListener finds this preference by this key to refresh its summary.
            // Renaming it here but not there leaves the summary stale.
            L0("pref_key_content_cache")
            S0(false)
            Y0(R.string.settings_content_cache)
            W0(CacheSettingsFragment.getCacheSummary())
            G0(CacheSettingsFragment::class.java.name)
            clickMessage = "550"
            J0(false)
        }.let { cachePrefs ->
            contentCategory.h1(cachePrefs)
        }
    }

    private fun addAppPreferences(screen: PreferenceScreen) {
        val appCategory = PreferenceCategory(N0()).apply {
            Y0(R.string.settings_privacy_category)
            J0(false)
        }
        screen.h1(appCategory)

        val privacyPolicy = Preference(N0()).apply {
            Y0(R.string.privacy_policy)
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(clicked: Preference): Boolean {
                    FlipboardNavigator.openUrl(clicked.r(), i1(R.string.privacy_policy), ConfigLoader.loadConfig().privacyPolicyURLString, "settings")
                    return true
                }
            })
            J0(false)
        }
        appCategory.h1(privacyPolicy)

        // This entry is shown only where CCPA applies. A click does nothing unless the host is a
        // FlipboardActivity, but it is still reported as handled.
        if (CcpaConsentManager.isCcpaApplies) {
            /**
             * Do not sell my data options
             */
            val togglePrivacy = Preference(N0()).apply {
                Y0(R.string.settings_do_not_sell)
                setOnPreferenceClickListener { pref ->
                        (G0() as? FlipboardActivity)
                            ?.let { activity ->
                                CcpaConsentManager.tryShowConsentPrivacyManager(activity)
                            }
                        true
                    }
                J0(false)
            }
            appCategory.h1(togglePrivacy)
        }

        // This entry is shown only where GDPR applies. As above, a click needs a FlipboardActivity
        // host to open anything.
        if (GdprConsentManager.getGdprApplies()) {
            /**
             * change privacy preference
             */
            val changePrivacyPref = Preference(N0()).apply {
                Y0(R.string.settings_privacy_preferences)
                setOnPreferenceClickListener { pref ->
                        (G0() as? FlipboardActivity)?.let { activity ->
                            GdprConsentManager.tryShowGdprPrivacyManager(activity)
                        }
                        true
                    }
                J0(false)
            }
            appCategory.h1(changePrivacyPref)
        }
    }

    override fun k2() {
        super.k2()
        // Without a context no requested dialog is opened.
        val context = N0() ?: return

        // When newInstance got null the key is absent, getInt gives 0, and no dialog opens; any
        // value other than 123 or 124 is ignored too. Both callbacks finish the host activity once
        // a choice is made, so a screen opened for one dialog closes with it.
        when (L0()?.getInt(ARGUMENT_DIALOG_TO_OPEN)) {
            WIDGET_UPDATE_INTERVAL_REQUESTED -> FlipboardWidgetManager.showUpdateIntervalDialog(context) {
                G0()?.finish()
            }

            VIDEO_PLAYBACK_MODE_REQUESTED -> showModePicker {
                G0()?.finish()
            }
        }
    }

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        // The name is set before the screen is created, so it is in place for every preference
        // built below.
        s3().setSharedPreferencesName("flipboard_settings")
        val screen = s3().createPreferenceScreen(N0())

        addAccountPreferences(screen)

        addAppPreferences(screen)

        addContentPreferences(screen)

        addFeedPreferences(screen)

        addDeveloperPreferences(screen)

        D3(screen)
    }

    override fun O1(bundle: Bundle?) {
        super.O1(bundle)
        // This is paired with the unregister in T1. Keep both so the listener is never left
        // registered after the fragment is gone.
        SettingsPreferences.settingsPrefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun T1() {
        SettingsPreferences.settingsPrefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        super.T1()
    }

    private fun getContentGuideName(): String {
        return ContentGuideManager.getCurrentEdition()?.displayName ?: i1(R.string.settings_content_guide_none)
    }

    private fun getMutedAuthorsSummary(): String {
        val flipboardManager = FlipboardManager.instance
        val muteCount = flipboardManager.user.stateCopy.state.muteCount
        // Example: 0 gives the "none" text, 1 the singular format, and 5 the plural format with 5.
        // Any other count, including a negative one, uses the plural format.
        return when (muteCount) {
            0 -> i1(R.string.settings_muted_authors_none)
            1 -> getString(R.string.settings_muted_authors_singular_format, 1)
            else -> getString(R.string.settings_muted_authors_plural_format, muteCount)
        }
    }

    private fun showModePicker(callback: (VideoPlaybackMode) -> Unit) {
        val modes = VideoPlaybackMode.values()
        val entries = modes.map { i1(it.displayNameResId) }.toTypedArray()
        // entries and the checked index both follow values() order, so currentMode.ordinal and
        // modes[index] name the same mode. An unknown stored key falls back to ENABLED.
        val currentMode = modes.find { it.key == FlipboardManager.instance.videoPlaybackSettings.key } ?: VideoPlaybackMode.ENABLED
        // With no context no dialog is built, and callback never runs.
        N0()?.let { MaterialAlertDialogBuilder(it) }
            ?.P(R.string.settings_video_playback)
            ?.setSingleChoiceItems(entries, currentMode.ordinal, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, index: Int) {
                    val selected = modes[index]
                    // The key is saved before callback runs, so the callback sees the updated
                    // setting. The dialog closes only after that.
                    FlipboardManager.instance.videoPlaybackSettings.setKey(selected.key)
                    callback(selected)
                    di.dismiss()
                }
            })
            ?.s()
    }

    private val preferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(
            preferences: SharedPreferences,
            key: String?
        ) {
            // key can be null when the preferences are cleared, and null matches no branch. Only
            // "cache_location" and "cache_size" refresh the cache summary. If that preference is
            // not on screen, nothing happens.
            when (key) {
                "cache_location",
                "cache_size" -> j0<Preference>("pref_key_content_cache")?.W0(CacheSettingsFragment.getCacheSummary())
            }
        }
    }

    /**
     * Request code 1337. After a successful login, and only while the fragment still has a
     * context, LaunchActivity starts in a fresh task. A failed or cancelled login changes nothing.
     */
    private fun showLoginDialog(linkedToTwitter: Boolean) {

        (G0() as? FlipboardActivity)?.let { activity ->
            AccountLoginActivity.startLoginForResult(
                activity,
                "settings",
                null,
                linkedToTwitter,
                false,
                false,
                false,
                false,
                1337
            ) { result ->
                N0()?.takeIf { result.isSuccess }?.let { context ->
                    LaunchActivity.createIntent(context, "settings").apply {
                        // CLEAR_TASK takes effect only together with NEW_TASK. It removes every
                        // activity in the current task, so no settings screen stays behind the new
                        // launch.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(this)
                    }
                }
            }
        }
    }


    companion object Factory {
        private const val ARGUMENT_DIALOG_TO_OPEN = "argument_dialog_to_open"
        /**
         * Callers pass one of these to newInstance to choose the dialog k2 opens.
         */
        private const val WIDGET_UPDATE_INTERVAL_REQUESTED = 123
        private const val VIDEO_PLAYBACK_MODE_REQUESTED = 124

        fun newInstance(initialDialog: Int?): SettingsFragment {
            val settingsFragment = SettingsFragment()

            val arguments = Bundle()
            // A null initialDialog leaves the bundle without the key, which k2 treats as no
            // dialog.
            initialDialog?.let { dialog ->
                arguments.putInt(ARGUMENT_DIALOG_TO_OPEN, dialog)
            }

            settingsFragment.X2(arguments)
            return settingsFragment
        }
    }
}
