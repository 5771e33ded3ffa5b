// Stand-in for material-dialogs 0.9 (com.afollestad.materialdialogs), whose support-library dependencies are not
// served here: only the members this app calls, built on an AppCompat AlertDialog.
package com.afollestad.materialdialogs

import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

enum class GravityEnum { START, CENTER, END }

/**
 * Extends AppCompat's AlertDialog, so the title, message and buttons are AlertDialog's own views
 * and their styling has to wait for onCreate; the library's MaterialDialog extends a plain Dialog
 * with a layout of its own.
 */
open class MaterialDialog protected constructor(private val builder: Builder) : AlertDialog(builder.context) {
    private var selectedIndex = builder.selectedIndex

    init {
        setTitle(builder.title)
        setMessage(builder.content)
        setOnCancelListener(builder.cancelListener)
        for ((which, text) in listOf(BUTTON_POSITIVE to builder.positiveText, BUTTON_NEGATIVE to builder.negativeText, BUTTON_NEUTRAL to builder.neutralText)) {
            if (text != null) setButton(which, text) { _, _ -> }
        }
        val views = listOfNotNull(itemsView(),
                builder.adapter?.let { a -> RecyclerView(context).apply { layoutManager = builder.layoutManager ?: LinearLayoutManager(context); adapter = a } },
                builder.customView?.let { v -> if (builder.wrapInScrollView) ScrollView(context).apply { addView(v) } else v })
        // Stacks whichever of items, adapter and custom view are set, in that order under the
        // message; the library's Builder throws when a custom view is combined with content or
        // items.
        if (views.isNotEmpty()) setView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; views.forEach { addView(it) } })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.apply {
            builder.mediumFont?.let { typeface = it }
            textAlignment = when (builder.titleGravity) {
                GravityEnum.START -> View.TEXT_ALIGNMENT_VIEW_START
                GravityEnum.CENTER -> View.TEXT_ALIGNMENT_CENTER
                GravityEnum.END -> View.TEXT_ALIGNMENT_VIEW_END
            }
        }
        builder.regularFont?.let { findViewById<TextView>(android.R.id.message)?.typeface = it }
        for ((which, color) in listOf(BUTTON_POSITIVE to builder.positiveColor, BUTTON_NEGATIVE to builder.negativeColor, BUTTON_NEUTRAL to builder.neutralColor)) {
            getButton(which)?.apply {
                builder.mediumFont?.let { typeface = it }
                color?.let { setTextColor(it) }
                setOnClickListener { onButton(which) }
            }
        }
    }

    private fun itemsView(): ListView? {
        val items = builder.items ?: return null
        val single = builder.singleChoiceCallback != null
        val layout = if (single) android.R.layout.simple_list_item_single_choice else android.R.layout.simple_list_item_1
        return ListView(context).apply {
            adapter = object : ArrayAdapter<CharSequence>(context, layout, items) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                        (super.getView(position, convertView, parent) as TextView).apply {
                            builder.itemsColor?.let { setTextColor(it) }
                            builder.regularFont?.let { typeface = it }
                        }
            }
            if (single) {
                choiceMode = ListView.CHOICE_MODE_SINGLE
                if (selectedIndex >= 0) setItemChecked(selectedIndex, true)
            }
            setOnItemClickListener { _, view, i, _ -> onItem(this, view, i, items[i]) }
        }
    }

    private fun onItem(list: ListView, view: View?, i: Int, text: CharSequence) {
        val single = builder.singleChoiceCallback
        if (single == null) {
            builder.listCallback?.onSelection(this, view, i, text)
        } else {
            val callNow = builder.alwaysCallSingleChoice || builder.positiveText == null
            if (!callNow || single.onSelection(this, view, i, text)) selectedIndex = i
            if (selectedIndex >= 0) list.setItemChecked(selectedIndex, true) else list.setItemChecked(i, false)
            if (builder.positiveText != null) return
        }
        if (builder.autoDismiss) dismiss()
    }

    private fun onButton(which: Int) {
        when (which) {
            BUTTON_POSITIVE -> {
                val text = builder.items?.getOrNull(selectedIndex)
                // Skips the single-choice callback when nothing is selected; material-dialogs
                // calls it then too, with index -1 and null text.
                if (!builder.alwaysCallSingleChoice && text != null) builder.singleChoiceCallback?.onSelection(this, null, selectedIndex, text)
                builder.callback?.onPositive(this)
            }
            BUTTON_NEGATIVE -> builder.callback?.onNegative(this)
            else -> builder.callback?.onNeutral(this)
        }
        if (builder.autoDismiss) dismiss()
    }

    interface ListCallback {
        fun onSelection(dialog: MaterialDialog, itemView: View?, which: Int, text: CharSequence)
    }

    interface ListCallbackSingleChoice {
        fun onSelection(dialog: MaterialDialog, itemView: View?, which: Int, text: CharSequence): Boolean
    }

    /**
     * Has no onAny, unlike the library's ButtonCallback, so an override of it does not compile
     * here.
     */
    abstract class ButtonCallback {
        open fun onPositive(dialog: MaterialDialog) {}
        open fun onNegative(dialog: MaterialDialog) {}
        open fun onNeutral(dialog: MaterialDialog) {}
    }

    open class Builder(val context: Context) {
        @JvmField var autoDismiss = true
        internal var title: CharSequence? = null
        internal var content: CharSequence? = null
        internal var titleGravity = GravityEnum.START
        internal var items: Array<out CharSequence>? = null
        internal var listCallback: ListCallback? = null
        internal var singleChoiceCallback: ListCallbackSingleChoice? = null
        internal var selectedIndex = -1
        internal var alwaysCallSingleChoice = false
        internal var adapter: RecyclerView.Adapter<*>? = null
        internal var layoutManager: RecyclerView.LayoutManager? = null
        internal var customView: View? = null
        internal var wrapInScrollView = false
        internal var positiveText: CharSequence? = null
        internal var negativeText: CharSequence? = null
        internal var neutralText: CharSequence? = null
        internal var positiveColor: Int? = null
        internal var negativeColor: Int? = null
        internal var neutralColor: Int? = null
        internal var itemsColor: Int? = null
        internal var mediumFont: Typeface? = null
        internal var regularFont: Typeface? = null
        internal var callback: ButtonCallback? = null
        internal var cancelListener: DialogInterface.OnCancelListener? = null

        fun title(@StringRes titleRes: Int): Builder = title(context.getText(titleRes))
        fun title(title: CharSequence): Builder = apply { this.title = title }
        fun titleGravity(gravity: GravityEnum): Builder = apply { titleGravity = gravity }
        fun content(@StringRes contentRes: Int): Builder = content(context.getText(contentRes))
        fun content(content: CharSequence): Builder = apply { this.content = content }
        fun items(vararg items: CharSequence): Builder = apply { this.items = items }
        fun itemsCallback(callback: ListCallback): Builder = apply { listCallback = callback }
        fun itemsCallbackSingleChoice(selectedIndex: Int, callback: ListCallbackSingleChoice): Builder =
                apply { this.selectedIndex = selectedIndex; singleChoiceCallback = callback }
        fun alwaysCallSingleChoiceCallback(): Builder = apply { alwaysCallSingleChoice = true }
        fun itemsColor(@ColorInt color: Int): Builder = apply { itemsColor = color }
        fun adapter(adapter: RecyclerView.Adapter<*>, layoutManager: RecyclerView.LayoutManager?): Builder =
                apply { this.adapter = adapter; this.layoutManager = layoutManager }
        fun customView(view: View, wrapInScrollView: Boolean): Builder = apply { customView = view; this.wrapInScrollView = wrapInScrollView }
        fun positiveText(text: CharSequence): Builder = apply { positiveText = text }
        fun negativeText(text: CharSequence): Builder = apply { negativeText = text }
        fun neutralText(text: CharSequence): Builder = apply { neutralText = text }
        fun positiveColor(@ColorInt color: Int): Builder = apply { positiveColor = color }
        fun positiveColorRes(@ColorRes colorRes: Int): Builder = positiveColor(ContextCompat.getColor(context, colorRes))
        fun negativeColorRes(@ColorRes colorRes: Int): Builder = apply { negativeColor = ContextCompat.getColor(context, colorRes) }
        fun neutralColorRes(@ColorRes colorRes: Int): Builder = apply { neutralColor = ContextCompat.getColor(context, colorRes) }
        fun typeface(medium: Typeface?, regular: Typeface?): Builder = apply { mediumFont = medium; regularFont = regular }
        fun autoDismiss(dismiss: Boolean): Builder = apply { autoDismiss = dismiss }
        fun callback(callback: ButtonCallback): Builder = apply { this.callback = callback }
        fun cancelListener(listener: DialogInterface.OnCancelListener?): Builder = apply { cancelListener = listener }
    }
}
