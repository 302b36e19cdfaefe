/*
 * Sealed singleton cases whose text and hash both come from the simple class name.
 */
package app.types

sealed class SealedType {

    object Primary : SealedType()
    object Secondary : SealedType()

    override fun hashCode() = toString().hashCode()

    override fun toString() = this::class.simpleName!!
}
