/*
 * An empty, contravariant interface: a Formatter<Any> can stand in for any Formatter<T>.
 */
package formatting

interface Formatter<in T> {
}
