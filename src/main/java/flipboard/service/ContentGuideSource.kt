/*
 * Lists content guide sources, each with a filename, an optional bundled asset path and extra
 * parameters.
 */
package flipboard.service

enum class ContentGuideSource(
    val filename: String,
    val bundledAssetPath: String?,
    val extraParams: Map<String, Any>,
) {
    CONTENT_GUIDE(
        "contentGuide.json", null, mapOf("tv" to 1)
    ),
}
