package posters.config

/** A tag of the remote config (top level, or inside a category): its id or sku, name and style ids. */
data class ConfigTag(
    val id: String? = null,
    val sku: String? = null,
    val name: String = "",
    val ids: List<Int> = emptyList(),
)
