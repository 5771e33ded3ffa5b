/*
 * One shared Gson. The Class-based readers catch all exceptions and return null, so malformed
 * input and a JSON null look alike; fromBytesOfType throws instead.
 */
package core.json

import com.google.gson.Gson
import java.io.File
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** JSON through Gson; the reading functions give null when the input is missing or malformed. */
object JsonUtils {
    private val gson = Gson()

    @JvmStatic
    fun toJson(o: Any?): String = gson.toJson(o)

    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? = try {
        // Gson itself returns null for a null or empty string.
        gson.fromJson(json, type)
    } catch (e: Exception) {
        null
    }

    fun <T> fromBytes(bytes: ByteArray, type: Class<T>): T? = fromJson(String(bytes), type)

    /** Parses [bytes] as [type]; throws on malformed input. */
    fun fromBytesOfType(bytes: ByteArray, type: Type): Any? = gson.fromJson(String(bytes), type)

    /**
     * Only parse errors become null; a read error on an existing file still throws.
     */
    fun <T> fromFile(file: File, type: Class<T>): T? = if (file.exists()) fromJson(file.readText(), type) else null

    fun writeToFile(o: Any?, file: File) = file.writeText(toJson(o))
}

typealias JsonSerializationWrapper = JsonUtils

/** Captures a generic type: `object : JsonTypeToken<Map<String, Any>>() {}.type`. */
abstract class JsonTypeToken<T> {
    /**
     * The token must directly extend JsonTypeToken with a concrete type, as in the example, or the
     * cast fails.
     */
    val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}
