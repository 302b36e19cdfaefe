package values

interface StringValueSource {
    /**
     * Implementations supply their String through this single property.
     */
    val value: String
}
