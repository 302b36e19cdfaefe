/*
 * A Formatter holding a function from each value to a String; its constructor is module-internal.
 */
package formatting

class StringFunctionFormatter<in T> internal constructor(
    private val string: (T) -> String,
) : Formatter<T>
