/*
 * A singleton callback taking a String that ignores it entirely.
 */
package flipboard.mraid

private object NoOpStringAction : (String) -> Unit {
    override fun invoke(it: String) {
        // Noop
    }
}
