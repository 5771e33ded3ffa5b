/*
 * Shows a three-page introduction to the TV feature in a ViewPager2, with a progress bar that
 * follows the scroll position and automatic page turns every five seconds. Dragging by hand
 * cancels the automatic turns for good. The try button records a tap and asks for a login that
 * finishes the screen afterwards, while skip records a tap and finishes at once. Enter and exit
 * usage events frame the visit; the exit event reports the furthest page reached (1-based) and
 * whether the try button was pressed.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import flipboard.app.R
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.gui.FLProgressBar
import flipboard.gui.IconButton
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ThanksManager
import flipboard.util.bindTo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.TimeUnit

class FlipboardTvPitchActivity : FlipboardActivity() {
    /**
     * Becomes true once the try button is tapped; it is reported as 1 or 0 in the exit event.
     */
    private var succeeded = false
    /**
     * One-based index of the furthest page selected; it starts at 1 because the first page is
     * visible on open.
     */
    private var maxPageViewed = 1
    private val pages = listOf(
            PitchPage(R.drawable.flipboard_tv_pitch_0, R.string.flipboard_tv_pitch_page_0_title,
                    R.string.flipboard_tv_pitch_page_0_subtitle,
                    R.string.flipboard_tv_pitch_page_0_body),
            PitchPage(R.drawable.flipboard_tv_pitch_1, R.string.flipboard_tv_pitch_page_1_title, 0,
                    R.string.flipboard_tv_pitch_page_1_body),
            PitchPage(R.drawable.flipboard_tv_pitch_2, R.string.flipboard_tv_pitch_page_2_title, 0,
                    R.string.flipboard_tv_pitch_page_2_body)
    )
    /**
     * Subscription for the auto-advance timer; it is null once the timer completes or a drag
     * cancels it.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        defaultBehaviorEnabled = false
        setContentView(R.layout.activity_flipboard_tv_pitch)

        // With three pages, each page is worth about 33.3 percent, and the bar starts at that
        // value for page 0.
        val progressPerPage = 100f / pages.size

        val progress = findViewById<FLProgressBar>(R.id.flipboard_tv_pitch_progress)
        progress.setProgress(progressPerPage)
        val pager = findViewById<ViewPager2>(R.id.flipboard_tv_pitch_pager)
        pager.adapter = PitchPagerAdapter()
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                // Disposing only on the start of a drag means a user swipe stops the timer, while
                // the timer's own page changes do not.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    disposable?.dispose()
                    disposable = null
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Position plus offset gives a continuous value; halfway from page 0 to page 1 (0
                // + 1 + 0.5) gives 50.
                progress.setProgress(progressPerPage * (position + 1 + positionOffset))
            }

            override fun onPageSelected(position: Int) {
                // Position is 0-based, so selecting page 2 (the third page) records 3.
                maxPageViewed = maxOf(maxPageViewed, position + 1)
            }
        })
        pager.setPageTransformer(MarginPageTransformer(pager.resources.getDimensionPixelSize(R.dimen.flipboard_tv_pitch_page_margin)))
        disposable = ObserverAdapter<Long>().also {
            // intervalRange(1, lastIndex) emits the values 1 and 2, five seconds apart after a
            // five-second delay, then completes. Each value is used as the page to show, so the
            // pager stops on the last page.
            observeOnMain(Observable.intervalRange(1L, pages.lastIndex.toLong(), 5L, 5L, TimeUnit.SECONDS))
                    .doOnNext(PageAdvancer(pager))
                    .doFinally {
                        // Runs on completion and on disposal, so the drag handler does not dispose
                        // an ended subscription twice.
                        disposable = null
                    }.bindTo(pager)
                    .subscribe(it)
        }
        val tryButton = findViewById<IconButton>(R.id.flipboard_tv_pitch_try_button)
        tryButton.setText(ThanksManager.getTvButtonTextRes())
        tryButton.setOnClickListener {
            succeeded = true

            UsageEvent.create(UsageEvent.EventAction.tap_action,
                    UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.try_free)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.flipboard_tv_pitch)
                    .set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
                    .submit()

            // The screen finishes only after a successful login; the success flag is already set
            // before the login starts.
            ThanksManager.requireThanksLogin(this,
                    UsageEvent.MethodEventData.scrollable_pitch,
                    "flipboard_tv_pitch",
                    performAfterLogin = ::finish)
        }

        findViewById<View>(R.id.flipboard_tv_pitch_skip).let {
            it.setOnClickListener {
                UsageEvent.create(UsageEvent.EventAction.tap_action,
                        UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.skip)
                        .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.flipboard_tv_pitch)
                        .set(UsageEvent.CommonEventData.nav_from,"firstlaunch")
                        .submit()
                finish()
            }
        }

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.flipboard_tv_pitch)
                .set(UsageEvent.CommonEventData.nav_from,"firstlaunch")
                .submit(true)
    }

    override fun onDestroy() {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.flipboard_tv_pitch)
                .set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
                .set(UsageEvent.CommonEventData.number_items, maxPageViewed)
                .set(UsageEvent.CommonEventData.success, if (succeeded) 1 else 0)
                .submit(true)

        super.onDestroy()
    }

    override fun getUsageType(): String {
        return "flipboard_tv_pitch"
    }

    /**
     * Moves the pager to the index each timer emission carries; the Long fits in an Int because
     * the values only reach lastIndex.
     */
    private class PageAdvancer(private val pager: ViewPager2) : Consumer<Long> {
        override fun accept(pageIndexToAdvanceTo: Long) {
            pager.currentItem = pageIndexToAdvanceTo.toInt()
        }
    }

    private class PitchPageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flipboard_tv_pitch_page, parent, false)) {
        private val image = itemView.findViewById<ImageView>(R.id.flipboard_tv_pitch_page_image)
        private val title: TextView = itemView.findViewById(R.id.flipboard_tv_pitch_page_title)
        private val subtitle: TextView = itemView.findViewById(R.id.flipboard_tv_pitch_page_subtitle)
        private val body: TextView = itemView.findViewById(R.id.flipboard_tv_pitch_page_body)

        fun bind(page: PitchPage) {
            image.setImageResource(page.imageRes)
            title.setText(page.titleRes)
            // A subtitle resource of 0 marks a page with no subtitle, so the view is cleared and
            // hidden instead of resolving resource 0.
            if (page.subtitleRes == 0) {
                subtitle.text = ""
                subtitle.visibility = View.GONE
            } else {
                subtitle.setText(page.subtitleRes)
                subtitle.visibility = View.VISIBLE
            }
            body.setText(page.bodyRes)
        }
    }

    private class PitchPage(val imageRes: Int, @StringRes val titleRes: Int, @StringRes val subtitleRes: Int, @StringRes val bodyRes: Int)

    private inner class PitchPagerAdapter : RecyclerView.Adapter<PitchPageViewHolder>() {
        override fun onBindViewHolder(holder: PitchPageViewHolder, position: Int) {
            holder.bind(pages[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PitchPageViewHolder(parent)

        override fun getItemCount() = pages.size
    }

    companion object Launcher {
        /**
         * The target section id is added as an extra only when one is given.
         */
        fun launch(context: Context, targetSectionId: String? = null) {
            val intent = Intent(context, FlipboardTvPitchActivity::class.java)
            if (targetSectionId != null) {
                intent.putExtra("extra_target_section_id", targetSectionId)
            }
            context.startActivity(intent)
        }
    }
}
