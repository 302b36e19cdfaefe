package posters.config

/** The video tutorials block of the remote config. */
class ConfigVideoTutorials {
    var title: String? = null
    val videos: MutableList<TutorialItem> = ArrayList()
}
