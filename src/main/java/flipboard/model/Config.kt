/*
 * Holds the app's remote settings, its service list and the content guide as plain objects whose
 * fields start at defaults, so a key missing from the parsed JSON leaves the default in place. App
 * code can change almost nothing here: private fields are reached through getters, and
 * ConfigService turns missing names into fallbacks. The content guide nests as ConfigContentGuide,
 * then Group, then ConfigSection, and callers pick groups and sections by exact string equality on
 * ids or subheads.
 */
package flipboard.model

/** The app's remote settings, read from config.json. */
class ConfigSetting {
    val passwordMinLength = 6
    val accountHelpURLString = ""
    val termsOfUseURLString: String? = null
    val privacyPolicyURLString: String? = null
    val manageThanksSubscriptionsUrl: String? = null
    val manageThanksSubscriptionsDevUrl: String? = null
    val manageThanksResubscriptionUrl: String? = null
    val manageThanksResubscriptionDevUrl: String? = null
    private val defaultMagazineImageURLString = ""
    /** Seconds. */
    private val refetchSectionsAndConfigJSONBackgroundDuration = 0
    val allowedVideoFileExtensions: List<String> = emptyList()
    val imageAttributionDomainBlacklist: List<String> = emptyList()
    val photoSaveDomainBlacklist: List<String> = emptyList()
    val imageMaxFullBleedRatioDifference = 0.5f
    val showThanks = false
    val showThanksForNonSamsungDevices = false
    val flipboardTvInFeedSubscriptionCtaDisplayPacingMillis = 0L
    val flipboardTvWatchViewSubscriptionCtaDisplayPacing = 0
    val flipboardTVMaxItemsToShow = 10
    val flipboardTvHomeContents: List<FlipboardTvContentGroup> = emptyList()
    val flipboardTvHomeContentsNoSub: List<FlipboardTvContentGroup> = emptyList()
    val flipboardTvLocalRemoteId: String? = null
    val playerAutoPlayCountDownSeconds = 5
    val notificationFetchLimitOverride = 0
    val prerollVideoAdTag = ""
    val prerollVideoMinAppVersion: String? = null
    val prerollVideoAdPacingMinSecondsBetweenAds = 0
    val prerollVideoAdPacingPercentToCallAd = 0
    val adPrep = 0
    val adPrepNGL = 0
    val adInsertionRange = 0
    val adInsertionRangeNGL = 0
    val showPersistentVideoTimeoutSeconds = 0
    val pushNotificationSettingsGrouped: PushNotificationSettingsGrouped? = null
    val manageAccountURLString: String? = null
    val maxNumberEmailsPerLookupRequest = 50

    fun getDefaultMagazineImageURLString() = defaultMagazineImageURLString
    /**
     * Returns the private field unchanged, so 0 is the result when the config sets no duration.
     */
    fun getRefetchSectionsAndConfigJSONBackgroundDuration() = refetchSectionsAndConfigJSONBackgroundDuration

    /** The push-notification settings offered, by group title. */
    class PushNotificationSettingsGrouped(val groups: Map<String, List<String>> = emptyMap()) {
        /**
         * Looks the title up in the map, so an unknown group gives null rather than an empty list,
         * and callers must tell the two apart.
         */
        fun getSettingsForGroup(group: String): List<String>? = groups[group]
    }
}

/** A group of the TV home page: a section's videos ([remoteId]), a grid of content-guide sections ([subhead]) or a module ([groupId]). */
class FlipboardTvContentGroup {
    val remoteId: String? = null
    val subhead: String? = null
    val groupId: String? = null
}

/** A service the app knows (flipboard, twitter...), as services.json describes it. */
class ConfigService {
    val id = ""
    /**
     * Unlike the other fields it is a var, so it can be changed after the object is built.
     */
    var fromServer = false
    val icon: String? = null
    val contentDomainURLs: List<String>? = null
    val whitelistedDeviceNames: List<String>? = null
    private val displayName: String? = null
    private val singularShareItemString: String? = null

    /**
     * Falls back to the service id, so a service without a display name is labelled with its raw
     * id, which may be the empty default.
     */
    fun displayName() = displayName ?: id
    /**
     * Uses the English word "Share" whenever the service gives no noun of its own.
     */
    fun singularShareItemString() = singularShareItemString ?: "Share"
}

/** The content of services.json. */
class ConfigServices {
    val services: List<ConfigService> = emptyList()
}

/** The content guide: groups of sections to browse, and the editions it exists in. */
class ConfigContentGuide {
    val sections: List<Group>? = null
    val editions: List<ConfigEdition> = emptyList()

    /** A named group of content-guide sections. */
    class Group {
        val groupid: String? = null
        val sections: List<ConfigSection>? = null

        // Exact, case-sensitive comparison; a group whose groupid is null never matches.
        fun isGroup(id: String) = groupid == id
    }
}

/** A section of the content guide; [remoteid] may come as a string or a number. */
class ConfigSection {
    /**
     * Typed as Any?, so readers must handle a String, a number or null and convert it themselves.
     */
    val remoteid: Any? = null
    val title: String? = null
    val description: String? = null
    val imageURL: String? = null
    val brick: Brick? = null
    val subhead: String? = null

    /**
     * A missing subhead counts as the empty string, so isInSubheadGroup("") is true exactly for
     * sections with no subhead or an empty one.
     */
    fun isInSubheadGroup(group: String) = (subhead ?: "") == group

    /** The tile that shows the section. */
    class Brick {
        val imageURL: String? = null
    }
}

/** A language edition of the content guide. */
class ConfigEdition {
    var displayName: String? = null
    var language = ""
    var locale = ""
    var currentEdition = false
}
