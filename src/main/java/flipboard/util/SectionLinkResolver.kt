/*
 * Gives the configured video file extensions through one shared instance; the getter calls
 * ConfigLoader.loadConfig on every read and keeps nothing itself.
 */
package flipboard.util

import flipboard.service.ConfigLoader

/** What the app knows of links: which file types (from the config) are videos it plays itself. */
class SectionLinkResolver {
    val allowedVideoFileExtensions: List<String> get() = ConfigLoader.loadConfig().allowedVideoFileExtensions

    companion object {
        val instance = SectionLinkResolver()
    }
}
