package posters.config

/** A banner of the home feed, shown in the strip of its group. */
data class BannerConfig(
    val bannerGroup: String? = null,
    val groupTitle: String? = null,
    val previewUrl: String? = null,
    val previewTitle: String? = null,
    val color: Int = 0,
)
