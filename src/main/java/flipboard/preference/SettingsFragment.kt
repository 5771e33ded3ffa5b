/*
 * Builds a settings list of preference entries in code and stores the keyed checkbox values in the
 * "flipboard_settings" shared preferences file. onCreatePreferences calls five builder methods in
 * a fixed order, each adding at most one category (account, privacy, content, feed, developer) to
 * one screen, which is installed only at the end. Some entries appear only for a given sign-in
 * state, build type, config or consent rule, checked once when the screen is built. An entry
 * either carries an intent or fragment class that opens on tap, or a click listener that shows a
 * dialog and rewrites that entry's own summary from the dialog's callback. A shared-preferences
 * listener, registered in onCreate and removed in onDestroy, keeps the cache summary current, and
 * onResume can open the widget interval or video playback picker at once.
 */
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
import flipboard.app.R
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
 * one dialog at once (see newInstance and onResume).
 */
class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Adds the feed category of checkbox toggles; each FLCheckBoxPreference with a key persists
     * its checked state under that key in the fragment's shared preferences, and shows the given
     * default until the user changes it.
     */
    private fun addFeedPreferences(screen: PreferenceScreen) {
        val feedCategory = PreferenceCategory(requireContext()).apply {
            setTitle(R.string.settings_feed_category)
            // An initial expanded count of zero makes androidx hide every child of this category
            // behind one expandable entry, so the feed toggles start collapsed until the user taps
            // it.
            initialExpandedChildrenCount = 0
            isIconSpaceReserved = false
        }
        screen.addPreference(feedCategory)

        val context = requireContext()

        /**
         * TOGGLE_STATUS_UPDATES
         */
        val statusUpdatesPref = FLCheckBoxPreference(context).apply {
            key = "show_status_updates"
            setTitle(R.string.settings_show_status_updates)
            setDefaultValue(true)
            clickMessage = "546"
            isIconSpaceReserved = false
        }
        feedCategory.addPreference(statusUpdatesPref)

        // The GIF toggle is added only when ImageLoader reports that animation is possible;
        // otherwise the entry never appears on screen.
        if (ImageLoader.canAnimateGifs()) {
            val animateGifsPref = FLCheckBoxPreference(context).apply {
                key = "animate_gifs"
                setTitle(R.string.settings_animate_gifs)
                setDefaultValue(true)
                clickMessage = "548"
                isIconSpaceReserved = false
            }
            feedCategory.addPreference(animateGifsPref)
        }

        val fullscreen = FLCheckBoxPreference(context).apply {
            key = "fullscreen"
            setTitle(R.string.settings_fullscreen)
            setDefaultValue(false)
            clickMessage = "549"
            // By the time this listener runs, the checkbox has already flipped and stored its new
            // value, so the activity is asked to apply the setting after it has changed; a host
            // that is not a FlipboardActivity is skipped, and returning true marks the click as
            // handled.
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(clicked: Preference): Boolean {
                    val activity = activity as? FlipboardActivity
                    activity?.applyFullscreenSetting()
                    return true
                }
            })
            isIconSpaceReserved = false
        }
        feedCategory.addPreference(fullscreen)

        val autoplayVideoPref =
            FLCheckBoxPreference(context)
                .apply {
                    key = "pref_key_autoplay_video_in_feeds"
                    setTitle(R.string.settings_autoplay_video_in_feeds)
                    setDefaultValue(true)
                    clickMessage = "805"
                    setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                        override fun onPreferenceClick(clicked: Preference): Boolean {
                            // isChecked here already holds the value after the tap, so the event's
                            // type records the new state, for example the off string right after
                            // the user unticks the box.
                            UsageEvent.create(UsageEvent.EventAction.toggle_on, UsageEvent.EventCategory.general)
                                .set(UsageEvent.CommonEventData.type, getString(if (isChecked) R.string.autoplay_video_on else R.string.autoplay_video_off))
                                .submit()
                            return true
                        }
                    })
                    isIconSpaceReserved = false
                }
        feedCategory.addPreference(autoplayVideoPref)
    }

    /**
     * Adds the account category; which entries it holds depends on sign-in state and login type as
     * read when the screen is built, so the list stays the same until the screen is built again.
     */
    private fun addAccountPreferences(screen: PreferenceScreen) {
        val accountCategory = PreferenceCategory(requireContext()).apply {
            setTitle(R.string.settings_account_category)
            isIconSpaceReserved = false
        }
        screen.addPreference(accountCategory)

        val aboutPrefs = Preference(requireContext()).apply {
            setTitle(R.string.settings_about)
            val appName = getString(R.string.app_name)
            // The summary reads as the app name, a space, the version name, a comma and the build
            // number.
            FlipboardManager.instance.let {
                setSummary("$appName ${it.versionName}, ${it.buildNumber}")
            }
            setIntent(Intent(context, AboutActivity::class.java))
            isIconSpaceReserved = false
        }
        accountCategory.addPreference(aboutPrefs)

        /**
         * Manage Account
         */
        val manageAccountPrefs =
            Preference(requireContext())
                .apply {
                    setTitle(R.string.settings_manage_account)
                    setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                        override fun onPreferenceClick(clicked: Preference): Boolean {
                            // The manage account screen opens only while the fragment is attached
                            // to an activity; returning true either way ends click handling for
                            // this entry.
                            activity?.let {
                                ActivityHelper.showManageAccount(it)
                            }
                            return true
                        }
                    })
                    isIconSpaceReserved = false
                }
        accountCategory.addPreference(manageAccountPrefs)

        /**
         * Login options for signed-in users without a password login
         */
        val flipboardManager = FlipboardManager.instance
        // Signed-in users without a password login get two extra entries, create password and link
        // account; signed-in users with a password login get neither, and signed-out users get
        // only the sign-in entry.
        if (flipboardManager.user.isSignedIn) {

            if (!flipboardManager.hasPasswordLogin()) {
                val changePasswordPrefs =
                    Preference(requireContext())
                        .apply {
                            setTitle(R.string.settings_create_password)
                            setSummary(R.string.settings_create_password_description)
                            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                                override fun onPreferenceClick(clicked: Preference): Boolean {
                                    // Passes false as the link flag, while the link-account entry
                                    // below passes true; both go through showLoginDialog and its
                                    // restart on success.
                                    showLoginDialog(false)
                                    return true
                                }
                            })
                            isIconSpaceReserved = false
                        }
                accountCategory.addPreference(changePasswordPrefs)

                val linkTwitterAccountPrefs =
                    Preference(requireContext())
                        .apply {
                            setTitle(R.string.settings_link_account)
                            setSummary(R.string.settings_link_account_description)
                            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                                override fun onPreferenceClick(clicked: Preference): Boolean {
                                    showLoginDialog(true)
                                    return true
                                }
                            })
                            isIconSpaceReserved = false
                        }
                accountCategory.addPreference(linkTwitterAccountPrefs)
            }
        } else {
            /**
             * Sign in
             */
            val signInPrefs =
                Preference(requireContext())
                    .apply {
                        setTitle(R.string.settings_sign_in)
                        setIntent(Intent(context, UpdateAccountActivity::class.java))
                        isIconSpaceReserved = false
                    }
            accountCategory.addPreference(signInPrefs)
        }
        // A second check of the same sign-in state, so the accounts, subscription and log out
        // entries come after the login entries in the category.
        if (flipboardManager.user.isSignedIn) {

            /**
             * User Accounts Settings
             */
            val accountsSettingsPrefs =
                Preference(requireContext())
                    .apply {
                        setTitle(R.string.settings_accounts)
                        // Opens the generic fragment host with the accounts fragment type, titled
                        // with the same string as this entry.
                        setIntent(GenericFragmentActivity.createIntent(context, getString(R.string.settings_accounts), GenericFragmentActivity.FRAGMENT_TYPE_ACCOUNTS, "settings"))
                        isIconSpaceReserved = false
                    }
            accountCategory.addPreference(accountsSettingsPrefs)

            /**
             * manage subscription
             */
            if (ThanksManager.hasThanksAccount()) {
                // Added only when ThanksManager reports an account for this user; the tap takes
                // its context from the clicked preference.
                val manageSubscriptionPrefs =
                    Preference(requireContext())
                        .apply {
                            setTitle(R.string.settings_manage_subscription)
                            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                                override fun onPreferenceClick(clicked: Preference): Boolean {
                                    val context = clicked.context
                                    ThanksManager.openManageSubscriptions(context, false, "settings")
                                    return true
                                }
                            })
                            isIconSpaceReserved = false
                        }
                accountCategory.addPreference(manageSubscriptionPrefs)
            }

            /**
             * Log Out
             */
            val logoutPrefs =
                Preference(requireContext())
                    .apply {
                        setTitle(R.string.settings_log_out)
                        setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                            override fun onPreferenceClick(clicked: Preference): Boolean {
                                // Logging out needs confirmation: only the positive button calls
                                // logout, and the cancel button passes a null listener, so it just
                                // closes the dialog.
                                val dialogBuilder = MaterialAlertDialogBuilder(clicked.context)
                                dialogBuilder.setTitle(getString(R.string.log_out_confirm_title_format, getString(R.string.app_name)))
                                    .setMessage(R.string.log_out_confirm_message)
                                    .setPositiveButton(
                                        R.string.settings_log_out,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(
                                                dialog: DialogInterface,
                                                which: Int
                                            ) {
                                                // flipboardManager was read when the screen was
                                                // built, while activity is read at the moment the
                                                // button is tapped.
                                                flipboardManager.logout(activity)
                                            }
                                        }
                                    )
                                    .setNegativeButton(R.string.cancel_button, null)
                                    .show()
                                return true
                            }
                        })
                        isIconSpaceReserved = false
                    }
            accountCategory.addPreference(logoutPrefs)
        }
    }

    /**
     * Adds the developer category only in developer builds; each entry sets a fragment class name
     * instead of an intent or listener, so a tap hands that name to the preference fragment's
     * click handling to open.
     */
    private fun addDeveloperPreferences(screen: PreferenceScreen) {
        /**
         * Developer settings
         */
        if (!FlipboardManager.instance.isDeveloperBuild) return
        val debugCategory =
            PreferenceCategory(requireContext()).apply {
                setTitle(R.string.settings_developer_category)
                isIconSpaceReserved = false
            }
        screen.addPreference(debugCategory)

        val toolsPrefs =
            Preference(requireContext())
                .apply {
                    setTitle("Tools")
                    fragment = DebugSettingsFragment::class.java.name
                    isIconSpaceReserved = false
                }
        debugCategory.addPreference(toolsPrefs)

        val hintsAndEduPrefs =
            Preference(requireContext())
                .apply {
                    setTitle("Edu & Hints")
                    // This entry names its fragment by a string rather than a class reference, so
                    // the name is only resolved when the entry is tapped.
                    fragment = "flipboard.preference.ResetEduFragment"
                    isIconSpaceReserved = false
                }
        debugCategory.addPreference(hintsAndEduPrefs)

        val adsPrefs =
            Preference(requireContext())
                .apply {
                    setTitle("Ads")
                    fragment = AdsPreferenceFragment::class.java.name
                    isIconSpaceReserved = false
                }
        debugCategory.addPreference(adsPrefs)

        val labsPrefs =
            Preference(requireContext())
                .apply {
                    setTitle("Labs")
                    fragment = FeatureFlagsFragment::class.java.name
                    isIconSpaceReserved = false
                }
        debugCategory.addPreference(labsPrefs)
        val experimentsPrefs =
            Preference(requireContext())
                .apply {
                    setTitle("Experiments")
                    fragment = ExperimentSettingsFragment::class.java.name
                    isIconSpaceReserved = false
                }
        debugCategory.addPreference(experimentsPrefs)

        val debugLogsPrefs =
            Preference(requireContext())
                .apply {
                    setTitle("Debug Logs")
                    fragment = FlagsPreferenceFragment::class.java.name
                    isIconSpaceReserved = false
                }
        debugCategory.addPreference(debugLogsPrefs)
    }

    /**
     * Adds the content category; most entries show their current value as a summary and rewrite it
     * from the callback of the dialog or screen they open, so the summary changes without
     * rebuilding the screen.
     */
    private fun addContentPreferences(screen: PreferenceScreen) {
        val contentCategory = PreferenceCategory(requireContext()).apply {
            setTitle(R.string.settings_content_category)
            isIconSpaceReserved = false
        }
        val context = requireContext()
        screen.addPreference(contentCategory)

        /**
         * Theme
         */
        Preference(context).apply {
            setTitle(R.string.settings_theme)
            setSummary(getString(DayNightManager.mode.displayNameResId))
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(clicked: Preference): Boolean {
                    DayNightManager.showModeDialog(context) { modeName ->
                        setSummary(modeName)
                    }
                    return true
                }
            })
            isIconSpaceReserved = false
        }.apply(contentCategory::addPreference)

        /**
         * Content guide
         */
        FLPreference(context).apply {
            setTitle(R.string.settings_content_guide)
            clickMessage = "395"
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(clicked: Preference): Boolean {
                    // After the user picks an edition, the summary is refreshed from
                    // ContentGuideManager's current edition.
                    ContentGuideManager.showEditionPickerWithCallback(context) {
                        setSummary(getContentGuideName())
                    }
                    return true
                }
            })

            // The fetch starts as soon as the entry is built and no summary is set before it
            // emits; each emission arrives on the main thread and sets the summary to the current
            // edition name or the none text.
            ContentGuideManager.fetchContentGuide()
                .observeOnMain()
                .doOnNext {
                    setSummary(getContentGuideName())
                }
                .subscribe(SimpleObserver())
            isIconSpaceReserved = false
        }.apply(contentCategory::addPreference)

        val config = ConfigLoader.loadConfig()
        val manager = FlipboardManager.instance
        // The push notification entry is added only when both the config's grouped settings and
        // the user's push settings are non-null; if either is missing it is left out.
        if ((config.pushNotificationSettingsGrouped != null &&
                    manager.user.pushSettings != null)
        ) {
            FLPreference(context).apply {
                setTitle(R.string.settings_push_notifications)
                fragment = PushNotificationSettingsFragment::class.java.name
                clickMessage = "539"
                isIconSpaceReserved = false
            }.apply(contentCategory::addPreference)
        }

        val blockedUserPref = Preference(context).apply {
            setTitle(R.string.settings_blocked_users)
            setIntent(Intent(context, ManageBlockedUsersActivity::class.java))
            isIconSpaceReserved = false
        }
        contentCategory.addPreference(blockedUserPref)
        val mutedAuthorPref = Preference(context).apply {
            setTitle(R.string.settings_muted_authors)

            // The summary is set from the mute count now and recomputed once MuteActivity returns,
            // whatever its result code; the activity is started only when the host is a
            // FlipboardActivity.
            setSummary(getMutedAuthorsSummary())
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(clicked: Preference): Boolean {
                    (activity as? FlipboardActivity)?.startActivityForResult(Intent(context, MuteActivity::class.java), 1338, FlipboardActivity.ActivityResultListener { requestCode, resultCode, data ->
                        setSummary(getMutedAuthorsSummary())
                    })
                    return true
                }
            })
            isIconSpaceReserved = false
        }
        contentCategory.addPreference(mutedAuthorPref)

        /**
         * Widget update interval
         */
        val widgetUpdatePref = Preference(context)
        // The interval read here sets the starting summary; the dialog callback's own interval
        // parameter then replaces it with the user's choice.
        FlipboardWidgetManager.currentUpdateInterval().let { updateInterval ->
            widgetUpdatePref.setTitle(R.string.settings_widget_update_interval)
            widgetUpdatePref.setSummary(getString(updateInterval.displayNameResId))
            widgetUpdatePref.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(clicked: Preference): Boolean {
                    FlipboardWidgetManager.showUpdateIntervalDialog(context) { updateInterval ->
                        widgetUpdatePref.setSummary(getString(updateInterval.displayNameResId))
                    }
                    return true
                }
            })
            widgetUpdatePref.isIconSpaceReserved = false
        }
        contentCategory.addPreference(widgetUpdatePref)

        /**
         * When to play videos
         * Dialog
         */
        val videoPlaybackPref = Preference(context).apply {
            setTitle(R.string.settings_video_playback)
            // Finds the mode whose key equals the stored playback key and falls back to ENABLED
            // when none matches; showModePicker uses the same lookup for its checked row, so the
            // summary and the dialog agree.
            setSummary(getString((VideoPlaybackMode.values()
                .find { it.key == FlipboardManager.instance.videoPlaybackSettings.key }
                ?: VideoPlaybackMode.ENABLED)
                .displayNameResId))
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(clicked: Preference): Boolean {
                    // showModePicker stores the chosen key before calling back, so the summary set
                    // here matches the saved setting.
                    showModePicker { mode ->
                        setSummary(getString(mode.displayNameResId))
                    }
                    return true
                }
            })
            isIconSpaceReserved = false
        }
        contentCategory.addPreference(videoPlaybackPref)

        /**
         * Cache
         * Cache Content
         */
        FLPreference(context).apply {
            // The change listener looks this key up to refresh the summary; with isPersistent
            // false the entry stores no value under it and only opens CacheSettingsFragment.
            key = "pref_key_content_cache"
            isPersistent = false
            setTitle(R.string.settings_content_cache)
            setSummary(CacheSettingsFragment.getCacheSummary())
            fragment = CacheSettingsFragment::class.java.name
            clickMessage = "550"
            isIconSpaceReserved = false
        }.let { cachePrefs ->
            contentCategory.addPreference(cachePrefs)
        }
    }

    /**
     * Adds the privacy category: the privacy policy link always, plus consent entries that appear
     * only when CcpaConsentManager or GdprConsentManager reports, at build time, that its rule
     * applies.
     */
    private fun addAppPreferences(screen: PreferenceScreen) {
        val appCategory = PreferenceCategory(requireContext()).apply {
            setTitle(R.string.settings_privacy_category)
            isIconSpaceReserved = false
        }
        screen.addPreference(appCategory)

        val privacyPolicy = Preference(requireContext()).apply {
            setTitle(R.string.privacy_policy)
            setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(clicked: Preference): Boolean {
                    // The policy URL is read from config on each tap rather than when the screen
                    // is built.
                    FlipboardNavigator.openUrl(clicked.context, getString(R.string.privacy_policy), ConfigLoader.loadConfig().privacyPolicyURLString, "settings")
                    return true
                }
            })
            isIconSpaceReserved = false
        }
        appCategory.addPreference(privacyPolicy)

        if (CcpaConsentManager.isCcpaApplies) {
            /**
             * Do not sell my data options
             */
            val togglePrivacy = Preference(requireContext()).apply {
                setTitle(R.string.settings_do_not_sell)
                // The consent screen opens only from a FlipboardActivity; on any other host the
                // tap does nothing, but the listener still returns true, so the click counts as
                // handled.
                setOnPreferenceClickListener { pref ->
                        (activity as? FlipboardActivity)
                            ?.let { activity ->
                                CcpaConsentManager.tryShowConsentPrivacyManager(activity)
                            }
                        true
                    }
                isIconSpaceReserved = false
            }
            appCategory.addPreference(togglePrivacy)
        }

        if (GdprConsentManager.getGdprApplies()) {
            /**
             * change privacy preference
             */
            val changePrivacyPref = Preference(requireContext()).apply {
                setTitle(R.string.settings_privacy_preferences)
                setOnPreferenceClickListener { pref ->
                        (activity as? FlipboardActivity)?.let { activity ->
                            GdprConsentManager.tryShowGdprPrivacyManager(activity)
                        }
                        true
                    }
                isIconSpaceReserved = false
            }
            appCategory.addPreference(changePrivacyPref)
        }
    }

    /**
     * Opens a dialog at once when newInstance was given a dialog code; picking an option in either
     * dialog finishes the host activity, so the settings list is not left on screen.
     */
    override fun onResume() {
        super.onResume()
        // Without a context there is nothing to show a dialog on, so the method returns early.
        val context = context ?: return

        // getInt returns 0 when the key is absent, which matches neither constant, so a fragment
        // built with a null dialog code opens nothing, and so does any code other than 123 or 124.
        when (arguments?.getInt(ARGUMENT_DIALOG_TO_OPEN)) {
            WIDGET_UPDATE_INTERVAL_REQUESTED -> FlipboardWidgetManager.showUpdateIntervalDialog(context) {
                activity?.finish()
            }

            VIDEO_PLAYBACK_MODE_REQUESTED -> showModePicker {
                activity?.finish()
            }
        }
    }

    /**
     * The file name is set before any preference exists so the keyed checkboxes read and write
     * their values in that file; the builder calls run in this order, which fixes the order of the
     * categories on screen, and the screen is installed only after every builder has added to it.
     */
    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val screen = preferenceManager.createPreferenceScreen(requireContext())

        addAccountPreferences(screen)

        addAppPreferences(screen)

        addContentPreferences(screen)

        addFeedPreferences(screen)

        addDeveloperPreferences(screen)

        preferenceScreen = screen
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // This is paired with the unregister in onDestroy. Keep both so the listener is never left
        // registered after the fragment is gone.
        SettingsPreferences.settingsPrefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy, so no further change call reaches findPreference
        // once the fragment is being destroyed.
        SettingsPreferences.settingsPrefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        super.onDestroy()
    }

    private fun getContentGuideName(): String {
        // Falls back to the none text when no edition is set.
        return ContentGuideManager.currentEdition?.displayName ?: getString(R.string.settings_content_guide_none)
    }

    /**
     * Reads the mute count from a copy of the user's state and picks one of three strings; a count
     * of 3 gives the plural format filled with 3, and a count of 1 the singular one.
     */
    private fun getMutedAuthorsSummary(): String {
        val flipboardManager = FlipboardManager.instance
        val muteCount = flipboardManager.user.stateCopy.state.muteCount
        return when (muteCount) {
            0 -> getString(R.string.settings_muted_authors_none)
            1 -> getString(R.string.settings_muted_authors_singular_format, 1)
            else -> getString(R.string.settings_muted_authors_plural_format, muteCount)
        }
    }

    /**
     * Shows a single-choice dialog listing every playback mode in enum order with the stored mode
     * checked; entries come from the same array, so a mode's ordinal is also its row. Without a
     * context no dialog appears and the callback is never called.
     */
    private fun showModePicker(callback: (VideoPlaybackMode) -> Unit) {
        val modes = VideoPlaybackMode.values()
        val entries = modes.map { getString(it.displayNameResId) }.toTypedArray()
        val currentMode = modes.find { it.key == FlipboardManager.instance.videoPlaybackSettings.key } ?: VideoPlaybackMode.ENABLED
        context?.let { MaterialAlertDialogBuilder(it) }
            ?.setTitle(R.string.settings_video_playback)
            ?.setSingleChoiceItems(entries, currentMode.ordinal, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, index: Int) {
                    val selected = modes[index]
                    // Saves the key first, then calls back, then closes the dialog, so the
                    // callback runs after the value is stored; tapping the first row, for example,
                    // stores modes[0].key.
                    FlipboardManager.instance.videoPlaybackSettings.setKey(selected.key)
                    callback(selected)
                    dialog.dismiss()
                }
            })
            ?.show()
    }

    /**
     * Kept in a field so the same instance is registered in onCreate and removed in onDestroy; it
     * is created when the fragment object is constructed, before onCreate runs, and the field
     * keeps it reachable, since SharedPreferences holds no strong reference to its listeners.
     */
    private val preferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(
            preferences: SharedPreferences,
            key: String?
        ) {
            // Only a change to cache_location or cache_size refreshes the cache summary; other
            // keys and a null key fall through, and if the screen is not built yet, findPreference
            // returns null and nothing is updated.
            when (key) {
                "cache_location",
                "cache_size" -> findPreference<Preference>("pref_key_content_cache")?.setSummary(CacheSettingsFragment.getCacheSummary())
            }
        }
    }

    /**
     * Starts the login flow only when the host is a FlipboardActivity, passing the link flag
     * through; on a successful result, and only while the fragment still has a context, it
     * restarts the app from LaunchActivity.
     */
    private fun showLoginDialog(linkedToTwitter: Boolean) {

        (activity as? FlipboardActivity)?.let { activity ->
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
                context?.takeIf { result.isSuccess }?.let { context ->
                    LaunchActivity.createIntent(context, "settings").apply {
                        // NEW_TASK with CLEAR_TASK removes every activity in the current task,
                        // this settings screen included, so the app starts over from
                        // LaunchActivity after login.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(this)
                    }
                }
            }
        }
    }


    /**
     * Holds the argument key and the dialog codes that onResume reads, along with the factory that
     * writes them.
     */
    companion object Factory {
        private const val ARGUMENT_DIALOG_TO_OPEN = "argument_dialog_to_open"
        /**
         * Callers pass one of these to newInstance to choose the dialog onResume opens.
         */
        private const val WIDGET_UPDATE_INTERVAL_REQUESTED = 123
        /**
         * onResume matches this code to open the video playback picker; the code above opens the
         * widget interval dialog.
         */
        private const val VIDEO_PLAYBACK_MODE_REQUESTED = 124

        /**
         * Always attaches a bundle, either empty or holding one code; any int is stored as given,
         * and onResume acts only on the two codes above.
         */
        fun newInstance(initialDialog: Int?): SettingsFragment {
            val settingsFragment = SettingsFragment()

            val arguments = Bundle()
            // A null initialDialog leaves the bundle without the key, which onResume treats as no
            // dialog.
            initialDialog?.let { dialog ->
                arguments.putInt(ARGUMENT_DIALOG_TO_OPEN, dialog)
            }

            settingsFragment.arguments = arguments
            return settingsFragment
        }
    }
}
