/*
 * Holds the services read from the watched services.json file, indexed by id and by content
 * domain, and rebuilds both indexes whenever the file changes. Loading and the update subscription
 * start when the object is first used. Until a parse succeeds, the public maps are empty.
 */
package flipboard.service

import core.json.JsonSerializationWrapper
import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import io.reactivex.rxjava3.functions.Consumer

object ServiceRegistry {

    private var _servicesById: Map<String, ConfigService>? = null
        private set
    private var _servicesByContentDomain: Map<String, ConfigService>? = null
        private set

    /**
     * A mapping of service ids to ConfigService instances.
     */
    @JvmStatic
    val servicesById: Map<String, ConfigService>
        get() = _servicesById ?: emptyMap()

    /**
     * A mapping of service content domains to ConfigService instances.
     */
    @JvmStatic
    val servicesByContentDomain: Map<String, ConfigService>
        get() = _servicesByContentDomain ?: emptyMap()

    init {
        val servicesPathsFile = FlipboardManager.instance.watchedFile("services.json")
        parseServices(servicesPathsFile)
        servicesPathsFile.updates().doOnNext(ServicesLoadedConsumer).subscribe()
    }

    /**
     * Returns early and keeps the previous maps when the file has no contents or the JSON does not
     * parse. The new maps are filled completely before they are assigned, so readers never see a
     * half-built index. Services with the ids googleplus or facebook are left out. A later service
     * with the same id or content domain replaces an earlier one.
     */
    private fun parseServices(file: WatchedFile) {
        val data = file.readContents() ?: return
        val services = JsonSerializationWrapper.fromJson(data, ConfigServices::class.java) ?: return

        val newServicesById: MutableMap<String, ConfigService> = mutableMapOf()
        val newServicesByContentDomain: MutableMap<String, ConfigService> = mutableMapOf()

        services.services.forEach {
            if (it.id != "googleplus" && it.id != "facebook") {
                it.fromServer = true
                newServicesById[it.id] = it
                it.contentDomainURLs?.forEach { contentDomain ->
                    newServicesByContentDomain[contentDomain] = it
                }
            }
        }
        _servicesById = newServicesById
        _servicesByContentDomain = newServicesByContentDomain
    }

    // Re-parses the services file whenever it changes
    private object ServicesLoadedConsumer : Consumer<WatchedFile> {
        override fun accept(t: WatchedFile) {
            parseServices(t)
        }
    }
}
