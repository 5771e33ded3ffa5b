/*
 * A plain screen built in code: the generic fragment layout, with its toolbar as the action bar
 * and an up arrow. It adds one text view formatted from the app name, version name and build
 * number.
 */
package flipboard.activities

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import flipboard.app.R
import flipboard.service.FlipboardManager

/** Shows the app's name, version and build. */
class AboutActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.generic_fragment_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.generic_fragment_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.settings_about)
        val manager = FlipboardManager.instance
        findViewById<ViewGroup>(R.id.fragment_container).addView(TextView(this).apply {
            // Pixels, 48 on each side.
            setPadding(48, 48, 48, 48)
            text = getString(R.string.about_text_format, getString(R.string.app_name), manager.versionName, manager.buildNumber)
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        navigateUp()
        return true
    }

    /**
     * Through the base defaults, this also becomes the navigation id and the usage names.
     */
    override fun getScreenName() = "about"
}
