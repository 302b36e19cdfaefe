/*
 * A Formatter holding ordered predicate–formatter pairs; its constructor is internal to the
 * module.
 */
package formatting

class ConditionalFormatter<in T> internal constructor(
    private val conditionalFormatters: List<Pair<(time: T) -> Boolean, Formatter<T>>>,
) : Formatter<T>
