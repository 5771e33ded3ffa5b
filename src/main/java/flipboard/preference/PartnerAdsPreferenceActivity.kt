/*
 * An activity that shows DeveloperSettingsFragment under the settings title, reusing the same
 * preferences layout and toolbar setup as the main settings activity. launch starts it as a new
 * task so that any Context can open it.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.app.R

class PartnerAdsPreferenceActivity : FlipboardActivity() {

    private lateinit var toolbar: FLToolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        toolbar = findViewById(R.id.toolbar)
        toolbar.resetTitlePadding()
        setSupportActionBar(toolbar)
        toolbar.setTitle(R.string.settings_title)
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, DeveloperSettingsFragment())
                .commit()
    }

    /**
     * The screen name reported for this activity, distinct from the main settings screen.
     */
    override fun getScreenName() = "partner_ads_settings"

    companion object {
        fun launch(context: Context) {
            val intent = Intent(context, PartnerAdsPreferenceActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }
    }
}
