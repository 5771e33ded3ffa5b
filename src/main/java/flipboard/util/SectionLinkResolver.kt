package flipboard.util

/** What the app knows of links: which file types are videos it can play itself. */
class SectionLinkResolver {
    val allowedVideoFileExtensions = listOf(".mp4", ".m3u8", ".webm", ".3gp")

    companion object {
        val instance = SectionLinkResolver()
    }
}
