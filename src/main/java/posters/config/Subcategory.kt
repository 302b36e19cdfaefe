package posters.config

/** A named part of a category with its own style ids. */
data class Subcategory(
    val name: String? = null,
    val ids: List<Int>? = null,
)
