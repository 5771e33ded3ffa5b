/*
 * Shows a local TV screen: it loads the list of locations in the background, fills a location
 * spinner, and embeds the chosen location's section through a SectionViewPresenter once that list
 * arrives. The presenter does not exist until the fetch emits, so the lifecycle callbacks (resume,
 * pause, restart, destroy) null-check it, and a resume that comes first is recorded in a flag and
 * applied on creation. Choosing a different location stores the new index and starts a fresh
 * instance of this activity. The new instance's onStart then finishes every other instance.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import flipboard.app.R
import core.section.SectionViewPresenter
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import core.util.subscribeInBackground
import flipboard.gui.FollowButton
import flipboard.gui.SimpleItemSelectedListener
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityUtil
import flipboard.util.Callback
import flipboard.util.LocalTvManager
import io.reactivex.rxjava3.functions.Consumer

/**
 * An Activity that embeds a single ValidSection
 */
class FlipboardLocalTvActivity : FlipboardActivity() {
    /**
     * Set when onResume runs before the presenter exists, so the presenter can be activated as
     * soon as it is built; onPause clears it.
     */
    private var resumePending = false
    /**
     * Set in onStop so that the next onStart calls the presenter's onRestart only after a real
     * stop, not on the first start.
     */
    private var wasStopped = false
    /**
     * Section backing the embedded presenter; it stays null if the location list fails or has no
     * entry at the chosen index, and it is handed back to the manager in onDetachedFromWindow.
     */
    private var currentSection: Section? = null
    private val backButton: View by bindView(R.id.local_tv_back)
    private val contentView: ViewGroup by bindView(R.id.local_tv_content)
    private val followButton: FollowButton by bindView(R.id.local_tv_follow)
    private val loadingView: ProgressBar by bindView(R.id.local_tv_loading)
    private val locationSelectorContainer: View by bindView(R.id.local_tv_location_selector)
    private val spinner: Spinner by bindView(R.id.local_tv_location_spinner)
    private val viewModel: SectionActivity.SectionViewModel by lazy { ViewModelProvider(this).get(
        SectionActivity.SectionViewModel::class.java) }
    private var sectionPresenter: SectionViewPresenter? = null

    override fun getUsageType(): String {
        return "section"
    }

    override fun getCurrentItems(): List<FeedItem>? {
        return sectionPresenter?.getItems()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_tv)
        loadingView.indeterminateDrawable.setColorFilter(getColorCompat(this, R.color.progress_tint), PorterDuff.Mode.SRC_IN)
        backButton.setOnClickListener { finish() }

        viewModel.setNavFrom("flipboard_tv_home")

        // The fetch runs in the background, results are delivered on the main thread, and the
        // stream is bound to this activity's lifecycle so callbacks stop when it ends.
        ActivityUtil.bindToLifecycle(observeOnMain(subscribeInBackground(LocalTvManager.fetchLocations())), this)
                .doOnNext(Consumer {
                    loadingView.visibility = View.GONE
                    // Takes the stored selection first, then the default, then 0. For example, a
                    // selected index of -1 and a default of 2 picks 2; if both are -1, it picks 0.
                    val selectedLocationIndex = when {
                        LocalTvManager.getSelectedIndex() > -1 -> LocalTvManager.getSelectedIndex()
                        LocalTvManager.getDefaultIndex() > -1 -> LocalTvManager.getDefaultIndex()
                        else -> 0
                    }
                    spinner.adapter = ArrayAdapter(this, R.layout.local_tv_spinner_item, it.map {
                        it.title
                    }).apply {
                        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    }
                    spinner.setSelection(selectedLocationIndex)
                    spinner.onItemSelectedListener = object : SimpleItemSelectedListener() {
                        override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                            // The spinner can report the preselected position when it lays out, so
                            // only a position different from the one shown triggers a relaunch.
                            if (selectedLocationIndex != position) {
                                LocalTvManager.setSelectedIndex(position)
                                // Relaunching rebuilds the screen for the new location; the new
                                // instance finishes this one from its onStart.
                                Launcher.start(this@FlipboardLocalTvActivity, true)
                            }
                        }
                    }
                    locationSelectorContainer.visibility = View.VISIBLE
                    // For an empty list, or an index past its end, the screen keeps only the
                    // selector and shows no section.
                    val currentLocation = it.getOrNull(selectedLocationIndex) ?: return@Consumer
                    val section = FlipboardManager.instance.user.findOrCreateSection(currentLocation.remoteId, null, currentLocation.title, currentLocation.service, null, false)
                    followButton.setSection(section)
                    followButton.setInverted(true)
                    followButton.setFrom("flipboard_tv_home")

                    val sectionPresenter = SectionViewPresenter(this, viewModel, section, "flipboard_tv_home", false, false, isSubscribable = true)
                    sectionPresenter.onCreate(savedInstanceState)
                    contentView.addView(sectionPresenter.getView())

                    // Covers the case where onResume ran before the list arrived, so the presenter
                    // starts active.
                    if (resumePending) {
                        resumePending = false
                        sectionPresenter.setActive(true, true)
                    }
                    this.sectionPresenter = sectionPresenter
                    this.currentSection = section
                })
                .doOnError(Consumer {
                    loadingView.visibility = View.GONE
                })
                .subscribeWith(ObserverAdapter())
    }

    override fun onDestroy() {
        sectionPresenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Hands back the section obtained from findOrCreateSection; with a null currentSection the
        // null is passed on as is.
        FlipboardManager.instance.releaseSection(currentSection, null)
    }

    override fun onPause() {
        super.onPause()
        resumePending = false
        sectionPresenter?.setActive(false, true)
    }

    override fun onResume() {
        super.onResume()
        sectionPresenter?.let {
            it.setActive(true, true)
        } ?: run {
            resumePending = true
        }
    }

    override fun onStart() {
        super.onStart()
        val intent = intent
        if (intent.getBooleanExtra(SHOULD_FINISH_OTHER_SECTION_ACTIVITIES_EXTRA, false)) {
            // After 300 ms, every other open instance is closed, leaving the newly launched one as
            // the only local TV screen.
            FlipboardManager.instance.postDelayed(300L) {
                forEachActivityOfClass(FlipboardLocalTvActivity::class.java, object : Callback<FlipboardLocalTvActivity> {
                    override fun call(activity: FlipboardLocalTvActivity) {
                        if (activity != this@FlipboardLocalTvActivity) {
                            activity.finish()
                        }
                    }
                })
                // Clearing the extra stops later onStart calls on this instance from closing other
                // instances again.
                intent.removeExtra(SHOULD_FINISH_OTHER_SECTION_ACTIVITIES_EXTRA)
            }
        }

        if (wasStopped) {
            sectionPresenter?.onRestart()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    companion object Launcher {
        private const val SHOULD_FINISH_OTHER_SECTION_ACTIVITIES_EXTRA = "should_finish_other_section_activities"

        /**
         * Always sets the finish-others extra, so each launch replaces existing instances;
         * isRelaunch only turns off the transition animation.
         */
        fun start(activity: Activity, isRelaunch: Boolean = false) {
            val intent = Intent(activity, FlipboardLocalTvActivity::class.java)
            intent.putExtra(SHOULD_FINISH_OTHER_SECTION_ACTIVITIES_EXTRA, true)
            activity.startActivity(intent)
            if (isRelaunch) {
                activity.overridePendingTransition(0, 0)
            }
        }
    }
}
