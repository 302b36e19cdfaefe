package cache

/**
 * Values kept for one editing session. The animation editor clears it before a gallery pick and
 * when it finishes; nothing in the tree stores into it, so it holds only what a later caller puts.
 */
class SessionCache private constructor() {

    private val values = HashMap<String, Any>()

    fun clear() {
        synchronized(values) { values.clear() }
    }

    companion object {
        private val instance = SessionCache()

        @JvmStatic
        fun getInstance(): SessionCache = instance
    }
}
