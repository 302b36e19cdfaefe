package app.categories

import posters.config.Category

/**
 * Which languages each style has its own previews in, from the groups of the remote config (a
 * group's languages hold for every style it lists).
 */
class CategoryRegistry {
    private val languagesByStyle = HashMap<Int, MutableSet<String>>()

    @Synchronized
    fun update(groups: Collection<Category>) {
        languagesByStyle.clear()
        for (group in groups) {
            val languages = group.languages ?: continue
            for (styleId in group.styleIds) {
                languagesByStyle.getOrPut(styleId) { HashSet() }.addAll(languages)
            }
        }
    }

    @Synchronized
    fun isAvailable(packId: Int, language: String): Boolean = languagesByStyle[packId]?.contains(language) == true

    fun isSupported(packId: Int, language: String): Boolean = isAvailable(packId, language)
}
