package posters.config

/** A banner of the home feed, shown in the strip of its group. */
data class BannerConfig(
    val bannerGroup: String? = null,
    val groupTitle: String? = null,
    val previewUrl: String? = null,
    val previewTitle: String? = null,
    val color: Int = 0,
    /** What a tap opens: the first that is set of app (market page), url, category, tag, style, group, subscription. */
    val appPackage: String = "",
    val url: String = "",
    val category: String = "",
    val tag: String = "",
    val styleId: Int = 0,
    val group: String = "",
    val subscription: String? = null,
)
