/*
 * Builds the profile page once and reloads it every time the page is shown or its tab is tapped
 * again. Each refresh draws the header from the stored account, then asks the server for the full
 * profile, writes it into the stored user and redraws. The magazines fragment is swapped in
 * without waiting for that reply. Header taps open the user's own profile or the find-friends
 * screen for their uid.
 */
package flipboard.gui.board

import android.os.Bundle
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.app.R
import flipboard.gui.FeedPage
import flipboard.gui.section.SectionMagazinesFragment
import flipboard.service.FlipboardManager
import flipboard.toolbox.applySchedulers
import flipboard.util.FlipboardNavigator

/** The bottom navigation's profile page: the signed-in user's header above their magazines. */
class ProfilePresenter(private val activity: FlipboardActivity) : FeedPage {
    private val rootView: View = View.inflate(activity, R.layout.profile_page, null)
    private val header: ProfileHeaderView = rootView.findViewById(R.id.profile_header)

    init {
        header.onProfileClickListener = { FlipboardNavigator.openProfile(activity, FlipboardManager.instance.user.uid, NAV_FROM) }
        header.onFollowersClickListener = {
            activity.startActivity(GenericFragmentActivity.createIntent(activity, activity.getString(R.string.find_friends_title),
                GenericFragmentActivity.FRAGMENT_TYPE_FIND_FRIENDS, NAV_FROM)
                .putExtra("argument_user_id", FlipboardManager.instance.user.uid).putExtra("argument_nav_from", NAV_FROM))
        }
    }

    override fun getView() = rootView

    override fun onPageShown(savedInstanceState: Bundle?, pageLoad: String) = refresh()

    override fun onPageHidden() {}

    fun onTabReselected() = refresh()

    /** Shows the stored account at once, then the server's profile (bio, picture, followers) and the user's magazines. */
    private fun refresh() {
        val user = FlipboardManager.instance.user
        header.bindCurrentAccount(activity)
        // Clears the follower count so that a value from an earlier refresh is not shown while the
        // new one loads.
        header.setFollowersCount(null)
        // Anonymous users get only the stored header: no profile request and no magazines.
        if (user.isAnonymous()) return
        FlipboardManager.instance.flapClient.api.userProfile(user.uid).applySchedulers().subscribe({ profile ->
            user.setAccountProfile(profile)
            header.bindCurrentAccount(activity)
            val count = profile.followersCount
            // One follower uses the singular string; any other count, such as 0 or 12, is
            // formatted into the plural string as text.
            header.setFollowersCount(if (count == 1) activity.getString(R.string.one_follower) else activity.getString(R.string.follower_count_format, count.toString()))
        }, {})
        // A state-loss commit lets a refresh that runs after the activity saved its state still
        // replace the fragment.
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.profile_magazines, SectionMagazinesFragment.newInstance("profile/${user.uid}", NAV_FROM))
            .commitAllowingStateLoss()
    }

    companion object {
        private const val NAV_FROM = "profile"
    }
}
