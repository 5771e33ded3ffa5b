package app.view.tracking

/** A card that records usage when it is shown. */
interface SectionViewUsageTracking {
    /** Records that the card was shown (or hidden); returns [shown]. */
    fun trackShown(shown: Boolean): Boolean
}
