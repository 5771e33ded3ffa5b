/*
 * A property delegate that puts off computing a default until the first read. Assigning a value
 * replaces the pending lazy with one already holding that value, so init never runs if a set comes
 * first.
 */
package flipboard.toolbox

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A var whose first value comes from [init] on first read, unless it was set before. */
class LazyVar<T>(init: () -> T) : ReadWriteProperty<Any?, T> {
    /**
     * A lazy created this way is synchronized by default, so concurrent first reads run init only
     * once.
     */
    private var value = lazy(init)
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value.value
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = lazyOf(value)
    }
}
