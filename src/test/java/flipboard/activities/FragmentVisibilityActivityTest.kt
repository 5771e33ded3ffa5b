/*
 * Checks that a page fragment forwards its active state to child views that implement
 * PageActiveListener. Page records each setPageActive call in states. The test adds the fragment
 * to a plain host activity, toggles the user-visible hint and the activity's pause and resume, and
 * compares the recorded sequence.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import common.util.page.PageActiveListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J3: a page fragment turns its views active when it resumes and is visible, and inactive when it pauses or is hidden. */
@RunWith(RobolectricTestRunner::class)
class FragmentVisibilityActivityTest {
    class Page : FragmentVisibilityActivity() {
        val states = mutableListOf<Boolean>()
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context).apply {
                addView(object : View(context), PageActiveListener {
                    override fun setPageActive(active: Boolean) = states.add(active)
                })
            }
    }

    @Test
    fun pageViewsFollowResumePauseAndVisibility() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val page = Page()
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        page.setUserVisibleHint(false)
        controller.pause()
        page.setUserVisibleHint(true)
        controller.resume().pause()
        // Adding while resumed gives true, and hiding gives false. Pausing while hidden and
        // showing while paused record nothing. Resuming then gives true, and the last pause gives
        // false.
        assertEquals(listOf(true, false, true, false), page.states)
    }
}
