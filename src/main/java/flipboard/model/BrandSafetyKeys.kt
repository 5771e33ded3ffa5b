package flipboard.model

/** What an ad's brand must not appear next to: the topics fetched for the ad's brand-safety id. */
class BrandSafetyKeys(val blockedTopics: List<String> = emptyList())
