/*
 * Labels a DFP ad size as width x height text.
 */
package flipboard.util

import flipboard.model.DfpAdSize

private object DfpSizeLabeler : (DfpAdSize) -> CharSequence {
    override fun invoke(size: DfpAdSize): CharSequence {
        return "${size.width}x${size.height}"
    }
}
