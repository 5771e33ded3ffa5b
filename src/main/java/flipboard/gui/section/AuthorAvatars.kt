package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import core.app.R
import flipboard.gui.FLMediaView
import flipboard.service.ConfigLoader
import flipboard.util.ImageLoader
import flipboard.util.FlipboardNavigator

/** Texts and pictures that go with people: avatars and the terms a new user agrees to. */
object AuthorAvatars {
    /** "By continuing you agree to the Terms and Privacy policy", each opening its page. */
    fun setupTosAndPrivacyText(textView: TextView, navFrom: String) {
        val config = ConfigLoader.loadConfig()
        fun link(title: Int, url: String?) = SpannableString(textView.context.getString(title)).apply {
            setSpan(object : ClickableSpan() {
                override fun onClick(view: View) = FlipboardNavigator.openUrl(view.context, toString(), url, navFrom)
            }, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = TextUtils.expandTemplate(textView.context.getText(R.string.signin_tos),
            link(R.string.signin_terms, config.termsOfUseURLString), link(R.string.privacy_policy, config.privacyPolicyURLString))
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** A round avatar in a colour taken from the name. */
    fun createDefaultAvatar(context: Context, name: String?, size: Int): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.HSVToColor(floatArrayOf(kotlin.math.abs(name.hashCode() % 360).toFloat(), 0.4f, 0.8f)))
        setSize(size, size)
    }

    /** The author's round picture over a disc of [placeholderColor], or only the disc without a picture. */
    fun loadAuthorAvatar(context: Context, name: String?, url: String?, view: FLMediaView, size: Int, borderPx: Int, placeholderColor: Int) {
        view.setPadding(borderPx, borderPx, borderPx, borderPx)
        val disc = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(placeholderColor); setSize(size, size) }
        ImageLoader.with(context).circleCrop().load(url).placeholder(disc).into(view)
    }
}
