/*
 * A singleton no-argument callback whose invoke does nothing when called.
 */
package flipboard.mraid

private object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
