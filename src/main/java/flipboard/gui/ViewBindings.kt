/*
 * Wraps view and resource lookups in Kotlin lazy delegates, so a property declared with `by`
 * resolves on first read and keeps that value afterwards. The View, Activity and ViewHolder
 * versions all end in lazyLookup, several names are aliases of one another, and the ViewHolder
 * versions search itemView. Because nothing is looked up until first read, such a property may be
 * declared before the layout exists, but it must not be read before the layout is inflated or set.
 */
package flipboard.gui

import android.app.Activity
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.IdRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/** Property delegates that look up a child view or a resource the first time they are read. */
private fun <T> lazyLookup(lookup: () -> T) = lazy(LazyThreadSafetyMode.NONE, lookup)

/**
 * The first read throws NullPointerException if no view with this id is under this view; later
 * reads return the stored view without searching again.
 */
fun <V : View> View.bind(@IdRes id: Int): Lazy<V> = lazyLookup { findViewById<V>(id)!! }
fun <V : View> View.bindView(@IdRes id: Int): Lazy<V> = bind(id)
fun View.bindColor(@ColorRes id: Int): Lazy<Int> = lazyLookup { ContextCompat.getColor(context, id) }
fun View.bindDimen(@DimenRes id: Int): Lazy<Int> = lazyLookup { resources.getDimensionPixelSize(id) }
fun View.lazyDimen(@DimenRes id: Int): Lazy<Int> = bindDimen(id)

fun <V : View> Activity.bind(@IdRes id: Int): Lazy<V> = lazyLookup { findViewById<V>(id)!! }
fun <V : View> Activity.bindView(@IdRes id: Int): Lazy<V> = bind(id)
fun Activity.bindColor(@ColorRes id: Int): Lazy<Int> = lazyLookup { ContextCompat.getColor(this, id) }
fun Activity.bindInteger(@IntegerRes id: Int): Lazy<Int> = lazyLookup { resources.getInteger(id) }
fun Activity.bindString(@StringRes id: Int): Lazy<String> = lazyLookup { getString(id) }

fun <V : View> RecyclerView.ViewHolder.bindView(@IdRes id: Int): Lazy<V> = itemView.bind(id)
fun <V : View> RecyclerView.ViewHolder.bindItemView(@IdRes id: Int): Lazy<V> = itemView.bind(id)
fun <V : View> RecyclerView.ViewHolder.bindHolderView(@IdRes id: Int): Lazy<V> = itemView.bind(id)
fun RecyclerView.ViewHolder.bindDimen(@DimenRes id: Int): Lazy<Int> = itemView.bindDimen(id)
fun RecyclerView.ViewHolder.bindHolderDimen(@DimenRes id: Int): Lazy<Int> = itemView.bindDimen(id)
fun RecyclerView.ViewHolder.bindString(@StringRes id: Int): Lazy<String> = lazyLookup { itemView.context.getString(id) }

/** The same delegates for callers that pass the view. */
object ViewBindings {
    fun <V : View> bindView(view: View, @IdRes id: Int): Lazy<V> = view.bind(id)
    fun bindDimen(view: View, @DimenRes id: Int): Lazy<Int> = view.bindDimen(id)
    fun bindDimension(view: View, @DimenRes id: Int): Lazy<Int> = view.bindDimen(id)
}
