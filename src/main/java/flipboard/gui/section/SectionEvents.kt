/*
 * bus is a single shared stream; @JvmField exposes it to Java as a field with no getter.
 */
package flipboard.gui.section

import core.util.rx.EventStream

/** Events that item screens post about the section they show. */
object SectionEvents {
    @JvmField
    val bus = EventStream<ItemViewDurationEvent>()
}

/** Time in milliseconds spent on a section's items in a screen that just closed. */
class ItemViewDurationEvent(val sectionId: String, val duration: Long)
