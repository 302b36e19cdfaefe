package app.context

/**
 * The one setting that points the content URLs the app builds (remote config, packs, tags and music
 * config, CDN, previews) at another server: the system property posters.content.url, for example
 * http://127.0.0.1:8080. Unset, every URL stays as built; set, https://host/path becomes
 * <setting>/host/path.
 */
object ContentUrls {
    const val PROPERTY = "posters.content.url"

    /** The backend and AI image clients' base URL: the system property posters.backend.url, or [url] unset. */
    const val BACKEND_PROPERTY = "posters.backend.url"

    @JvmStatic
    fun backend(url: String): String = System.getProperty(BACKEND_PROPERTY)?.ifEmpty { null } ?: url

    @JvmStatic
    fun resolve(url: String): String {
        val base = System.getProperty(PROPERTY)
        if (base.isNullOrEmpty()) return url
        val scheme = Regex("^https?://").find(url) ?: return url
        return base.trimEnd('/') + "/" + url.substring(scheme.range.last + 1)
    }
}
