package items

/** A category row of the drawer: its sku (what a tap opens), title and place in the list. */
data class CategoryItem(
    val sku: String,
    val title: String?,
    val sortOrder: Int?
)
