/*
 * Prints the stack trace of every error an RxJava stream passes to it.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Consumer

object ConfigErrorConsumer : Consumer<Throwable> {
	override fun accept(e: Throwable) {
		e.printStackTrace();
	}
}
