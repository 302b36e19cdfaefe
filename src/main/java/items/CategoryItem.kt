package items

/**
 * A row of the main screen's category list: the category's sku, title and place in the order.
 */
data class CategoryItem(val sku: String, val title: String?, val sortOrder: Int?)
