package flipboard.service

import com.google.gson.annotations.SerializedName

/**
 * Magazine visibility.
 *
 * @property value Returns key of the visibility.
 */
// `toString()` returns value of magazine visibility.
enum class MagazineVisibility(private val value: String) {
	/**
	 * Viewable for everyone.
	 */
	@SerializedName("public") publicMagazine("public"),
	/**
	 * Hidden for others.
	 */
	@SerializedName("private") privateMagazine("private");
	val key: String
		get() = value
	override fun toString(): String {
		return value
	}
}
