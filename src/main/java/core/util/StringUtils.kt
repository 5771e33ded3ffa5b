/*
 * Null-tolerant string helpers and pretty-printed JSON. getMap gives an empty map when the key is
 * absent or holds no Map, without checking key or value types. toNumberStringOrNull keeps any text
 * BigDecimal parses, e.g. "12.5" or "1e3".
 */
package core.util

import com.google.gson.GsonBuilder
import java.util.Locale

/** String helpers. */
object StringUtils {
    @JvmStatic
    fun isEmpty(s: String?): Boolean = s.isNullOrEmpty()

    fun toMenuTitle(s: String?): String? = s?.replaceFirstChar { it.titlecase(Locale.getDefault()) }

    @JvmStatic
    fun toFormattedJson(o: Any?): String = GsonBuilder().setPrettyPrinting().create().toJson(o)

    /** The map stored under [key], or an empty map. */
    @Suppress("UNCHECKED_CAST")
    fun getMap(map: Map<String, *>, key: String): Map<String, Any> = map[key] as? Map<String, Any> ?: emptyMap()
}

/** This string when it is a number, else null. */
fun String.toNumberStringOrNull(): String? = takeIf { it.toBigDecimalOrNull() != null }
