package posters.config

/**
 * A category or group of the remote config: its sku, the style ids it lists (from its
 * subcategories when it has none itself), title, subcategories and tags. styleIds is the working
 * list of ids the screens show and extend.
 */
data class Category(
    val sku: String,
    var ids: List<Int>? = null,
    val title: String? = null,
    val subcategories: List<Subcategory>? = null,
    val languages: List<String>? = null,
    val tags: List<ConfigTag>? = null,
    val sortOrder: Int? = null,
    /** A video tutorial about this category (the row's YouTube button). */
    val videoUrl: String? = null,
) {
    @Transient
    private var styleIdList: MutableList<Int>? = null

    val styleIds: MutableList<Int>
        get() = styleIdList ?: ArrayList(ids ?: emptyList()).also { styleIdList = it }

    val idCount: Int
        get() = styleIds.size

    val displayTitle: String
        get() = createDisplayTitle(sku, title, sortOrder)

    fun hasId(id: Int): Boolean = styleIds.contains(id)

    fun addId(id: Int) {
        addIds(listOf(id))
    }

    /**
     * Appends the ids (or puts them first); with unique set, ids already listed are skipped.
     */
    fun addIds(newIds: List<Int>, putFirst: Boolean = false, unique: Boolean = false) {
        val toAdd = if (unique) newIds.filterNot { styleIds.contains(it) } else newIds
        if (putFirst) styleIds.addAll(0, toAdd) else styleIds.addAll(toAdd)
        ids = ArrayList(styleIds)
    }

    companion object {
        /** The title to show; the sku when the config gives none. */
        @JvmStatic
        fun createDisplayTitle(sku: String, title: String?, sortOrder: Int?): String =
            if (title.isNullOrEmpty()) sku else title
    }
}
