/*
 * Hands a click on to the back-press handling of the activity that holds the given topic header
 * view.
 */
package flipboard.gui.section.header

import android.view.View
import flipboard.util.ActivityUtil

internal class BackButtonClickListener internal constructor(private val topicHeaderView: TopicHeaderView) : View.OnClickListener {

    override fun onClick(view: View) {
        // The !! throws if no activity is found for the header view.
        ActivityUtil.getActivity(topicHeaderView)!!.onBackPressed()
    }
}
