/*
 * Hosts one fragment picked by a number in the launching intent, under a toolbar with up
 * navigation. createIntent writes the title, the fragment type and where the screen was opened
 * from. onCreate reads them back, turns the type into a class name through FRAGMENTS and builds
 * the fragment by that name, handing it every extra of the intent as its arguments. Other
 * arguments, such as a web page's address, must be put on the intent after createIntent. An
 * unknown or missing type closes the screen at once.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import flipboard.app.R

/**
 * Shows one fragment, chosen by the intent's fragment type and given the intent's extras as its
 * arguments, under a toolbar with the title and a container for the fragment's buttons.
 */
class GenericFragmentActivity : FlipboardActivity() {
    private lateinit var buttonContainer: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.generic_fragment_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.generic_fragment_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = intent.getStringExtra(EXTRA_TITLE)
        buttonContainer = findViewById(R.id.generic_fragment_button_container)
        // On recreation the fragment manager restores the old fragment into the container, so
        // adding one again here would stack a second copy.
        if (savedInstanceState != null) return
        // A missing type reads as 0, which FRAGMENTS lacks, so the screen finishes without showing
        // anything.
        val fragmentClass = FRAGMENTS[intent.getIntExtra(EXTRA_FRAGMENT_TYPE, 0)] ?: return finish()
        val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, fragmentClass)
        fragment.arguments = intent.extras
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        navigateUp()
        return true
    }

    override fun getButtonContainer(): ViewGroup = buttonContainer

    override fun getNavigationId() = "generic_fragment"

    companion object {
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_FRAGMENT_TYPE = "extra_fragment_type"
        /** A web page; the intent carries its address as "extra_url". */
        const val FRAGMENT_TYPE_WEB_PAGE = 1
        const val FRAGMENT_TYPE_ACCOUNTS = 2
        const val FRAGMENT_TYPE_REQUEST_LOGS = 3
        /** Find friends; the intent carries the user as "argument_user_id". */
        const val FRAGMENT_TYPE_FIND_FRIENDS = 4
        /**
         * Keys are the FRAGMENT_TYPE constants and values are class names loaded at run time, so
         * renaming or moving a listed class breaks only when that type is opened.
         */
        private val FRAGMENTS = mapOf(
                FRAGMENT_TYPE_WEB_PAGE to "flipboard.activities.WebPageFragment",
                FRAGMENT_TYPE_ACCOUNTS to "flipboard.preference.AccountsFragment",
                FRAGMENT_TYPE_REQUEST_LOGS to "flipboard.gui.requestlog.RequestLogFragment",
                FRAGMENT_TYPE_FIND_FRIENDS to "flipboard.gui.section.FindFriendsTabsFragment")

        @JvmStatic
        fun createIntent(context: Context, title: String, fragmentType: Int, navFrom: String): Intent =
                Intent(context, GenericFragmentActivity::class.java)
                        .putExtra(EXTRA_TITLE, title)
                        .putExtra(EXTRA_FRAGMENT_TYPE, fragmentType)
                        .putExtra("extra_nav_from", navFrom)
    }
}
