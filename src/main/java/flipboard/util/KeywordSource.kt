/*
 * A ContentSource that holds only the keyword string given to it.
 */
package flipboard.util

class KeywordSource(val keyword: String) : ContentSource()
