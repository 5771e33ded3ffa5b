/*
 * Gives other code the current locale by delegating to LocaleManager.
 */
package flipboard.app

/** The app's locale in the server's form ("en_US"): the developer screen's override, else the device's. */
object LocaleUtils {
    fun defaultLocale(): String = LocaleManager.getCurrentLocale()
}
