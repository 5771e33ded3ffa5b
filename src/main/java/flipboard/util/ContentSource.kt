package flipboard.util

/** Where content for a feed comes from. */
abstract class ContentSource
