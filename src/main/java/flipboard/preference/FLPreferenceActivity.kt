/*
 * Hosts the settings screens in one fragment container, opened either as full settings or as
 * push-notification settings only, as chosen by an intent extra. The companion launch methods
 * build the intent, and onCreate reads its extras to pick the fragment and title. After that, the
 * toolbar title follows preference navigation, the back stack and saved instance state.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceFragmentCompat.OnPreferenceStartFragmentCallback
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.usage.UsageEvent
import flipboard.app.R

class FLPreferenceActivity : FlipboardActivity(), OnPreferenceStartFragmentCallback {

    private lateinit var toolbar: FLToolbar

    /**
     * Up navigation first pops a nested settings fragment, and only when the back stack is empty
     * does it fall back to the default behavior.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (supportFragmentManager.popBackStackImmediate()) {
            return true
        }
        return super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        toolbar = findViewById(R.id.toolbar)
        toolbar.resetTitlePadding()
        setSupportActionBar(toolbar)
        // A missing extra or a missing extras bundle means the full settings screen.
        val displayNotificationsOnly = intent.extras?.getBoolean("extra_open_notifications_only") ?: false
        if (displayNotificationsOnly) {
            toolbar.setTitle(R.string.notifications_title)
        } else {
            toolbar.setTitle(R.string.settings_title)
            // Returning to the root screen restores the top-level title, which
            // onPreferenceStartFragment had replaced.
            supportFragmentManager.addOnBackStackChangedListener {
                if (supportFragmentManager.backStackEntryCount == 0) {
                    toolbar.setTitle(R.string.settings_title)
                }
            }
        }

        // The fragment is added only on first creation; after recreation the FragmentManager
        // restores it, so only the saved title is reapplied.
        if (savedInstanceState == null) {
            // containsKey is checked because getInt yields 0 for an absent key, which keeps an
            // absent value as null.
            val dialogToOpen = intent.extras?.takeIf { it.containsKey("extra_dialog_to_open") }?.getInt("extra_dialog_to_open")
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_container, if (displayNotificationsOnly) PushNotificationSettingsFragment() else SettingsFragment.Factory.newInstance(dialogToOpen))
                    .commit()

            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings).submit()
        } else {
            toolbar.setTitle(savedInstanceState.getCharSequence(SAVED_STATE_TITLE))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence(SAVED_STATE_TITLE, toolbar.title)
    }

    /**
     * Shows the chosen preference's title; returning false does not claim the navigation as
     * handled.
     */
    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        toolbar.setTitle(pref.title)
        return false
    }

    override fun getScreenName() = "settings"

    companion object {
        /**
         * NEW_TASK lets callers start this activity from a non-Activity context.
         */
        private fun createIntent(context: Context): Intent {
            return Intent(context, FLPreferenceActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }

        @JvmStatic
        fun launch(context: Context, dialogToOpen: Int? = null) {
            val intent = createIntent(context).apply {
                dialogToOpen?.let {
                    putExtra("extra_dialog_to_open", it)
                }
            }
            context.startActivity(intent)
        }

        @JvmStatic
        fun launchNotificationsOnly(context: Context) {
            val intent = createIntent(context).apply {
                putExtra("extra_open_notifications_only", true)
            }
            context.startActivity(intent)
        }
    }
}

private const val SAVED_STATE_TITLE = "saved_state_title"
