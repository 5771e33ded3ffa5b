package flipboard.util

import flipboard.model.FranchiseItem
import flipboard.service.Section

/**
 * Each isPremium check returns true only if the remoteId is a premium remoteId.
 */
fun FranchiseItem<*>.isPremium(): Boolean {
    // A missing section link or remoteId counts as not premium.
    return sectionLink?.remoteId?.isPremium() ?: false
}

fun Section.isPremium(): Boolean {
    return remoteId.isPremium()
}

/**
 * The prefix match is case-sensitive.
 */
fun String.isPremium(): Boolean {
    return startsWith("thanks") || startsWith("auth/thanks")
}
