package posters.config

/** A video tutorial: its title, video url and an optional preview image url. */
data class TutorialItem(
    val title: String? = null,
    val url: String? = null,
    val preview: String? = null,
)
