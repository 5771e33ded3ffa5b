package flipboard.gui.board

/** A board's topics as ad targeting: brand-safety tags, keywords and adjacent topics. */
class BoardTopics(val brandSafetyTags: List<String>, val keywords: List<String>, val adjacentTopics: List<String>)
