package values

interface StringValueSource {
    /**
     * Implementations supply a String on demand through this single method.
     */
    fun getValue(): String
}
