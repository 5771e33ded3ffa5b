/*
 * On each update of a watched file, parses it and makes any config that parses the current one.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Consumer

object ConfigFileConsumer : Consumer<WatchedFile> {
	override fun accept(watchedFile: WatchedFile) {
		ConfigLoader.readConfig(watchedFile)?.let {
			ConfigLoader.setCurrentConfig(it)
		}
	}
}
