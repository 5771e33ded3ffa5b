/*
 * Each setter overwrites one key of a single shared map; a null is stored as a null entry, and the
 * key is not removed.
 */
package shared.deeplink

/** Where the deep link that opened the app came from. */
object DeepLinkAttribution {
    val values = mutableMapOf<String, String?>()

    fun setNavFrom(navFrom: String?) {
        values["nav_from"] = navFrom
    }

    fun setSectionId(sectionId: String?) {
        values["section_id"] = sectionId
    }

    fun setUrl(url: String?) {
        values["url"] = url
    }
}
