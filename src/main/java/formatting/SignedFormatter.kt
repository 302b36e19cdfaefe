/*
 * Wraps a formatter with an allSubFormatsNegative predicate and an alwaysOutputSign flag; internal
 * constructor.
 */
package formatting

class SignedFormatter<in T> internal constructor(
    private val formatter: Formatter<T>,
    private val allSubFormatsNegative: (value: T) -> Boolean,
    private val alwaysOutputSign: Boolean,
) : Formatter<T>
