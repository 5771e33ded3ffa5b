package flipboard.service

import core.json.JsonTypeToken
import core.json.JsonUtils
import core.util.RxUtil
import core.util.StringUtils
import core.util.rx.EventStream
import flipboard.toolbox.rx.SimpleObserver
import flipboard.model.ConfigSetting
import flipboard.util.ErrorLogger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import java.io.File

object ConfigLoader {

	@JvmStatic
	val configSubject: EventStream<ConfigSetting> = EventStream<ConfigSetting>()
	private val configLock = Any()

	private var currentConfig: ConfigSetting? = null
	/** Set by the first load, so that a load tried again after a failed parse does not watch config.json's updates twice. */
	private var watchingUpdates = false

	/**
	 * A null config changes currentConfig but posts nothing to configSubject.
	 */
	private fun updateConfig(config: ConfigSetting?) {
		currentConfig = config
		config?.let { configSubject.post(it) }
	}

	fun readConfig(watchedFile: WatchedFile): ConfigSetting? {
		return parseConfig(watchedFile)
	}

	/** Whether this process has a config: config.json read from the device at start, or fetched from the server since. */
	val isLoaded: Boolean
		get() = currentConfig != null

	fun setCurrentConfig(setting: ConfigSetting) {
		updateConfig(setting)
	}

	@JvmStatic
	fun loadConfig(): ConfigSetting {
		val config: ConfigSetting
		synchronized(configLock) {
			// Only the first successful load builds a config. Later calls get the cached one under
			// configLock.
			config = currentConfig ?: run {
				val watchedFile = FlipboardManager.instance.watchedFile("config.json")
				if (!watchingUpdates) watchedFile.updates()
						.doOnNext(ConfigFileConsumer)
						.subscribe()
				watchingUpdates = true
				// If parsing fails, an empty ConfigSetting is returned and logged. currentConfig
				// stays null, so the next call tries loading again.
				val localConfig = parseConfig(watchedFile)
				localConfig?.also {
					updateConfig(it)
				} ?: ConfigSetting().also {
					ErrorLogger.logException(IllegalStateException("Didn't have a valid config.json at launch"))
				}
			}
		}
		return config
	}

	private fun parseConfig(watchedFile: WatchedFile) : ConfigSetting? {
		val rootFile = watchedFile.local
		val parsedFile = File(rootFile.absolutePath + "_processed")
		// The processed file is reused only when this version string, with the device idiom that it
		// was merged for, equals the stored timestamp and the "_processed" file exists.
		val timeStamp = watchedFile.versionInfo().second as String + FlipboardManager.instance.deviceIdiom()
		val updatedSetting = run {
			if (timeStamp == FlipboardManager.instance.prefs.
				getString("pref_key_config_json_last_modified_timestamp", null) && parsedFile.exists()) {
				JsonUtils.fromFile(parsedFile, ConfigSetting::class.java)
			} else null
		}
		if (updatedSetting != null) {
			return updatedSetting
		}

		val json = watchedFile.readBytes()
		val type = object: JsonTypeToken<MutableMap<String, Any>>() {}
		val map = try {
			JsonUtils.fromBytesOfType(json, type.type) as? MutableMap<String, Any> ?: return null
		} catch (e: Exception) {
			return null
		}

		val idiom = FlipboardManager.instance.deviceIdiom()
		// Entries for the current device idiom overwrite top-level keys. "idioms" is removed only
		// when it has an entry for this idiom.
		if (map.containsKey("idioms")) {
			val idiomsEntry = StringUtils.getMap(map, "idioms")
			if (idiomsEntry.containsKey(idiom)) {
				val idiomsData = StringUtils.getMap(idiomsEntry, idiom)
				map.putAll(idiomsData)
				map.remove("idioms")
			}
		}

		// Cache the processed config on disk and remember the timestamp and idiom it was built from.
		JsonUtils.fromJson(JsonUtils.toJson(map), ConfigSetting::class.java)?.let { config ->
			RxUtil.prepare(Observable.just(parsedFile))
					.doOnNext(Consumer {
						// The timestamp is stored only after the processed file is written, so a
						// failed write leaves the cache unmatched.
						JsonUtils.writeToFile(config, parsedFile)
						FlipboardManager.instance.prefs.edit().putString("pref_key_config_json_last_modified_timestamp",
								watchedFile.versionInfo().second as String + idiom).apply()
					})
					.doOnError(ConfigErrorConsumer)
					.subscribe(SimpleObserver())
			return config
		}
		return null
	}
}
