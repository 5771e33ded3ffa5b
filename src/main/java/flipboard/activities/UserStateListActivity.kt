/*
 * Shows one list from the user's server state in a plain ListView and removes an entry from that
 * list when it is tapped. Subclasses supply only the list's name and the title. The entries come
 * from the user's state copy at creation and are replaced by the entries of the state the removal
 * returns, so the list changes only after the server answers.
 */
package flipboard.activities

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.rx.ObserverAdapter

/** A list of the user's state on the server ([list]); tapping an entry removes it there. */
abstract class UserStateListActivity(private val list: String, private val titleRes: Int) : FlipboardActivity() {
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.generic_fragment_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.generic_fragment_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(titleRes)
        // A mutable copy, because ArrayAdapter's clear and addAll change the list they are given
        // and throw on a read-only one.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, entries(FlipboardManager.instance.user.stateCopy).toMutableList())
        findViewById<ViewGroup>(R.id.fragment_container).addView(ListView(this).also { listView ->
            listView.adapter = adapter
            listView.setOnItemClickListener { _, _, position, _ ->
                FlipboardManager.instance.user.removeFromState(list, adapter.getItem(position)!!).subscribe(object : ObserverAdapter<User.StateCopy>() {
                    override fun onValue(value: User.StateCopy) {
                        adapter.clear()
                        adapter.addAll(entries(value))
                    }
                })
            }
        })
    }

    /**
     * Any name other than "mutedAuthors" shows the blocked users.
     */
    private fun entries(state: User.StateCopy) = if (list == "mutedAuthors") state.state.mutedAuthors else state.state.blockedUsers

    override fun onSupportNavigateUp(): Boolean {
        navigateUp()
        return true
    }
}

/** The authors whose items the user muted. */
class MuteActivity : UserStateListActivity("mutedAuthors", R.string.settings_muted_authors)

/** The users the user blocked. */
class ManageBlockedUsersActivity : UserStateListActivity("blockedUsers", R.string.settings_blocked_users)
