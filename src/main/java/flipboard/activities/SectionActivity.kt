/*
 * Opens one section's feed on its own screen. The intent carries the section's id, type and title,
 * from which the user finds or creates the section. A SectionViewPresenter owns the feed view and
 * is driven by the activity's lifecycle: it is told it is active on resume and inactive on pause.
 * The view model keeps the nav source and the header's saved state across recreation and is handed
 * to the presenter. Group sections get a toolbar layout with the presenter's view inside its
 * container; other sections use that view as the whole content.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import core.section.SectionViewPresenter
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.TopicSpaceController

/** A section's feed on its own screen. */
class SectionActivity : FlipboardActivity() {
    private lateinit var presenter: SectionViewPresenter

    /** What the screen keeps across its recreation: where it was opened from and its header's state. */
    class SectionViewModel : ActivityViewModel() {
        var navFrom: String? = null
            private set
        val topicSavedState = TopicSpaceController.SavedStateHolder()

        fun setNavFrom(from: String) {
            navFrom = from
        }
    }

    override fun getUsageType() = "section"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = ViewModelProvider(this).get(SectionViewModel::class.java)
        // Set again on every create from the same intent, so a recreated screen keeps the same
        // value; a missing extra reads as "section".
        viewModel.setNavFrom(intent.getStringExtra(EXTRA_NAV_FROM) ?: "section")
        // The section id is required: an intent without it throws here.
        val section = FlipboardManager.instance.user.findOrCreateSection(intent.getStringExtra(EXTRA_SECTION_ID)!!,
            intent.getStringExtra(EXTRA_SECTION_TYPE), intent.getStringExtra(EXTRA_TITLE), "flipboard", null, false)
        presenter = SectionViewPresenter(this, viewModel, section, viewModel.navFrom!!, true, FlipboardManager.instance.isFullBleedEnabled, false)
        // Called before the view is taken, since both branches below add presenter.getView().
        presenter.onCreate(savedInstanceState)
        if (section.sectionType == "group") {
            // A community group's feed sits under a toolbar with the button to its members and experts.
            setContentView(R.layout.section_group)
            findViewById<FLToolbar>(R.id.toolbar).addCommunityView(section, viewModel.navFrom!!)
            findViewById<ViewGroup>(R.id.fragment_container).addView(presenter.getView())
        } else {
            setContentView(presenter.getView())
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.setActive(true, true)
    }

    override fun onPause() {
        // The presenter is stopped before the activity's own pause, and destroyed before the
        // activity's own teardown below.
        presenter.setActive(false, true)
        super.onPause()
    }

    override fun onRestart() {
        super.onRestart()
        presenter.onRestart()
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_SECTION_ID = "extra_section_id"
        private const val EXTRA_SECTION_TYPE = "extra_section_type"
        private const val EXTRA_TITLE = "extra_section_title"
        private const val EXTRA_NAV_FROM = "extra_nav_from"

        fun createIntent(context: Context, section: Section, navFrom: String): Intent = Intent(context, SectionActivity::class.java)
            .putExtra(EXTRA_SECTION_ID, section.remoteId).putExtra(EXTRA_SECTION_TYPE, section.sectionType)
            .putExtra(EXTRA_TITLE, section.title).putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
