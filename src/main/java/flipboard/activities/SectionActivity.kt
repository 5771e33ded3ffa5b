package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import core.section.SectionViewPresenter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/** Shows one section's feed. */
class SectionActivity : FlipboardActivity() {
    private var presenter: SectionViewPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val section = FlipboardManager.instance.user.findOrCreateSection(intent.getStringExtra(EXTRA_SECTION_ID) ?: return finish(), null, null, "flipboard", null, false)
        val viewModel = ViewModelProvider(this).get(SectionViewModel::class.java)
        viewModel.setNavFrom(intent.getStringExtra("extra_nav_from") ?: "")
        presenter = SectionViewPresenter(this, viewModel, section, viewModel.getNavFrom(), false, false, isSubscribable = false).also {
            it.onCreate(savedInstanceState)
            setContentView(it.getView())
        }
    }

    override fun getCurrentItems(): List<FeedItem>? = presenter?.getItems()

    override fun onDestroy() {
        presenter?.onDestroy()
        super.onDestroy()
    }

    /** What the screen keeps across configuration changes: where it was opened from. */
    class SectionViewModel : ViewModel() {
        private var navFrom = ""

        fun setNavFrom(navFrom: String) {
            this.navFrom = navFrom
        }

        fun getNavFrom() = navFrom
    }

    companion object {
        private const val EXTRA_SECTION_ID = "extra_section_id"

        fun createIntent(context: Context, sectionId: String, navFrom: String): Intent =
            Intent(context, SectionActivity::class.java).putExtra(EXTRA_SECTION_ID, sectionId).putExtra("extra_nav_from", navFrom)
    }
}
