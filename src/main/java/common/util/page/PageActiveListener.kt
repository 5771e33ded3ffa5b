/*
 * One method that views implement so that their page's shown or hidden state reaches them.
 */
package common.util.page

/** A view that follows whether its page is on screen; returns true when it has handled its own children. */
interface PageActiveListener {
    fun setPageActive(active: Boolean): Boolean
}
