/*
 * Defers the supplier until the first get and then returns that same value. The name only affects
 * toString.
 */
package app.util.lazy

class LazyDependency<T>(
    private val name: String?,
    supplier: () -> T
) {
    private val lazyValue = lazy(supplier)

    private fun resolve(): T = lazyValue.value

    fun get(): T = resolve()

    override fun toString(): String =
        name?.let { "LazyDependency($it)" } ?: super.toString()
}
