package values

interface IntValueSource {
    /**
     * Implementations supply an Int on demand through this single method.
     */
    fun getValue(): Int
}
