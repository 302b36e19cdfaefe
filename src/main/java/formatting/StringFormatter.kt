/*
 * A module-internal formatter that holds one fixed string for any T.
 */
package formatting

internal class StringFormatter<in T>(
    private val string: String,
) : Formatter<T>
