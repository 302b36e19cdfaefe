/*
 * Formats an Int that number takes from each value. Construction throws IllegalArgumentException
 * unless zeroPadding is 0 through 9, so 10 fails.
 */
package formatting

class PaddedIntFormatter<in T>(
        private val number: (value: T) -> Int,
        private val zeroPadding: Int,
) : Formatter<T> {
    init {
        require(zeroPadding >= 0) { "The minimum number of digits ($zeroPadding) is negative" }
        require(zeroPadding <= 9) {
            "The minimum number of digits ($zeroPadding) exceeds the length of an Int"
        }
    }
}
