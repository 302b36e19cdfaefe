package posters.config

/** A search keyword with the style ids it finds and its synonyms. */
data class KeywordConfig(
    val keyword: String,
    val ids: MutableList<Int> = ArrayList(),
    val synonyms: List<String>? = null,
)
