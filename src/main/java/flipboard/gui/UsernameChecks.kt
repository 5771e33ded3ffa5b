/*
 * Three pieces for a username field's text stream. The filter validates and notifies on each
 * change, the mapper turns the text into a String, and the subscriber returns an ObservableSource
 * per name, as flatMap-style operators take.
 */
package flipboard.gui

import core.util.subscribeOnIo
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMain
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function

/** Checks the typed username at once with the local rules and tells the field's listener. */
class TextChangeFilter(private val editText: UsernameEditText) : Consumer<CharSequence> {
    override fun accept(text: CharSequence) {
        editText.validate()
        editText.onStateChanged()
    }
}

object TextChangeMapper {
    val mapper = Function<CharSequence, String> { it.toString() }
}

/** Asks the server whether a well-formed username is free, and shows the answer in the field. */
class TextChangeSubscriber(private val editText: UsernameEditText) : Function<String, ObservableSource<CheckUsernameResponse>> {
    /**
     * A name that fails the pattern gives an empty source and no request; a failed request
     * completes without an item, so its error does not end the outer stream.
     */
    override fun apply(username: String): ObservableSource<CheckUsernameResponse> =
        if (!UsernameEditText.usernamePattern.matcher(username).matches()) Observable.empty()
        else FlipboardManager.instance.flapClient.api.checkUsernameAvailability(username).subscribeOnIo().observeOnMain()
            .doOnNext {
                // The answer is stored first, then validate and onStateChanged run, on the main
                // thread after observeOnMain.
                editText.lastResponse = it
                editText.validate()
                editText.onStateChanged()
            }
            .onErrorComplete()
}
