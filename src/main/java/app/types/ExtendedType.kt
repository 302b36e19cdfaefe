/*
 * Adds four singleton cases under SealedType, which inherit its name-based toString and hashCode.
 */
package app.types

sealed class ExtendedType: SealedType() {

    object ExtendedFirst: ExtendedType()
    object ExtendedSecond: ExtendedType()
    object ExtendedThird: ExtendedType()
    object ExtendedFourth: ExtendedType()
}
