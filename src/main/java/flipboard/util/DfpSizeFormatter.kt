/*
 * Formats a DFP ad size as width x height, e.g. 300x250.
 */
package flipboard.util

import flipboard.model.DfpAdSize

private object DfpSizeFormatter : (DfpAdSize) -> CharSequence {
    override fun invoke(size: DfpAdSize): CharSequence {
        return "${size.width}x${size.height}"
    }
}
