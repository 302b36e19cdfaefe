package app.imagecache

/**
 * A very simplified caching interface that allows fetching items given a specified model.
 */
interface ImageCache<Model : Any, Value : Any> {
    /**
     * Returns the result if already cached or null otherwise.
     */
    fun get(model: Model): Value?
    /**
     * Caches the model and value in memory and possibly on disk.
     */
    fun put(model: Model, value: Value)
}
