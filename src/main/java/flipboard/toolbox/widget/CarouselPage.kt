/*
 * Implementers are called with true when their page becomes the active one and with false when it
 * stops being active.
 */
package flipboard.toolbox.widget

/** A page of a carousel that is told when it becomes the active page. */
interface CarouselPage {
    fun setCarouselPageActive(active: Boolean)
}
