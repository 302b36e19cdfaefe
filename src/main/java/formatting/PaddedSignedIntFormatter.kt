/*
 * A module-internal Int formatter with an optional outputPlusOnExceededWidth. Its init block
 * throws IllegalArgumentException when zeroPadding is below 0 or above 9, so both -1 and 10 are
 * rejected.
 */
package formatting

internal class PaddedSignedIntFormatter<in T>(
        private val number: (value: T) -> Int,
        private val zeroPadding: Int,
        private val outputPlusOnExceededWidth: Int?,
) : Formatter<T> {
    init {
        require(zeroPadding >= 0) { "The minimum number of digits ($zeroPadding) is negative" }
        require(zeroPadding <= 9) {
            "The minimum number of digits ($zeroPadding) exceeds the length of an Int"
        }
    }
}
