/*
 * Holds state that outlives a topic page's views. TopicSpaceSubsectionsBar writes its scroll
 * offset here and restores it on the next bind.
 */
package flipboard.space

/** A topic's page; its saved state keeps what the page's views show across rebinds. */
class TopicSpaceController {
    /** Where the subtopics bar was scrolled to. */
    class SavedStateHolder {
        var subsectionsScrollX = 0
    }
}
