/*
 * A Formatter over an ordered list of other formatters; only code in its own module can construct
 * it.
 */
package formatting

class CompositeFormatter<in T> internal constructor(
    private val formatters: List<Formatter<T>>,
) : Formatter<T>
