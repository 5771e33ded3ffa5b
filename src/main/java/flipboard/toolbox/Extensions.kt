/*
 * Small helpers: text views that hide themselves when empty, title clean-up, a Long delegate
 * backed by SharedPreferences, and shortcuts that run Observables on the I/O scheduler and deliver
 * results on the main thread.
 */
package flipboard.toolbox

import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Sets the text and shows the view, or hides it when the text is null or blank. */
fun TextView.setTextOrGone(text: CharSequence?) {
    this.text = text
    // Whitespace-only text such as "  " also hides the view, and GONE frees its layout space
    // instead of leaving a gap.
    visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
}

fun TextView.applyText(text: CharSequence?) = setTextOrGone(text)

/** The title without surrounding blanks and a leading '#', or null when nothing is left. */
fun String.cleanTitle(): String? = trim().removePrefix("#").trim().ifEmpty { null }

/** A Long preference stored under the property's name (0 when absent). */
fun SharedPreferences.longPreference(): ReadWriteProperty<Any?, Long> = object : ReadWriteProperty<Any?, Long> {
    // The key is the Kotlin property's name, so renaming the property reads a different key and
    // the stored value appears lost.
    override fun getValue(thisRef: Any?, property: KProperty<*>) = getLong(property.name, 0L)
    // apply updates the in-memory value at once and writes to disk in the background, so a read
    // right after sees the new value.
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) = edit().putLong(property.name, value).apply()
}

/**
 * Only the operators after this call move to the main thread.
 */
fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

@JvmName("observeOnMainOf")
fun <T : Any> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOnMain()

/** Subscribes on the I/O scheduler and delivers on the main thread. */
fun <T : Any> Observable<T>.applySchedulers(): Observable<T> = subscribeOn(Schedulers.io()).observeOnMain()
