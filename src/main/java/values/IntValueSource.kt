package values

interface IntValueSource {
    /**
     * Implementations supply their Int through this single property.
     */
    val value: Int
}
