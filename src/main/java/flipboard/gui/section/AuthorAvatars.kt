package flipboard.gui.section

import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import core.app.R
import flipboard.model.FeedItem
import flipboard.service.ConfigLoader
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

    /** The name an item goes by where it is listed or saved: its title, else its author's name. */
    fun getDisplayTitle(item: FeedItem): String? = item.strippedTitle ?: item.authorDisplayName
}
