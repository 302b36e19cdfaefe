/*
 * A Formatter that wraps another formatter with an Int padding; only code in its module constructs
 * it.
 */
package formatting

class PaddingFormatter<in T> internal constructor(
    private val formatter: Formatter<T>,
    private val padding: Int,
) : Formatter<T>
