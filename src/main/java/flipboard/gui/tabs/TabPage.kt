/*
 * Implemented by pager adapters whose tabs show icons and styles.
 */
package flipboard.gui.tabs

/** A pager adapter that gives each tab an icon and a text appearance (0 for none). */
interface TabPage {
    fun getTabIconRes(position: Int): Int
    fun getTabStyle(position: Int): Int
}
