/*
 * An abstract pager adapter that exposes icon tabs through TabPage; subclasses supply only each
 * position's fragment and icon. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the shown page's
 * fragment resumed.
 */
package flipboard.gui.tabs

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** Pages of fragments under icon tabs: [getFragment] makes a page, [getPageIconResId] gives its tab's icon. */
abstract class FragmentTabsAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT), TabPage {
    abstract fun getFragment(position: Int): Fragment

    abstract fun getPageIconResId(position: Int): Int

    override fun getItem(position: Int) = getFragment(position)

    override fun getTabIconRes(position: Int) = getPageIconResId(position)

    /**
     * 0 means no text appearance, so the tabs keep their default style.
     */
    override fun getTabStyle(position: Int) = 0
}
