package flipboard.gui.section

/** A card that can play its video by itself. */
interface AutoPlayable {
    /** Turns autoplay on where allowed; returns [resume]. */
    fun applyAutoPlay(resume: Boolean): Boolean
}
