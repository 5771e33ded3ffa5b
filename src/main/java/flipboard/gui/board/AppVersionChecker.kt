/*
 * Splits both versions on dots, counts any non-number part as 0 and pads the shorter one with 0s,
 * so "4.2" against a minimum of "4.2.1" compares 0 with 1 and returns false. Equal versions pass,
 * and a null minimum returns ifUnset.
 */
package flipboard.gui.board

import flipboard.service.FlipboardManager

/** Compares the app's version name with a minimum version from the config, part by part ("4.2.10" > "4.2.9"). */
object AppVersionChecker {
    fun isCurrentVersionSupported(minVersion: String?, ifUnset: Boolean): Boolean {
        val min = minVersion?.split('.')?.map { it.toIntOrNull() ?: 0 } ?: return ifUnset
        val current = FlipboardManager.instance.versionName.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(min.size, current.size)) {
            val c = current.getOrElse(i) { 0 }.compareTo(min.getOrElse(i) { 0 })
            if (c != 0) return c > 0
        }
        return true
    }
}
