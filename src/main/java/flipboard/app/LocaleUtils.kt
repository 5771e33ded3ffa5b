package flipboard.app

import java.util.Locale

/** The device's locale in the server's form ("en_US"). */
object LocaleUtils {
    fun defaultLocale(): String = Locale.getDefault().toString()
}
