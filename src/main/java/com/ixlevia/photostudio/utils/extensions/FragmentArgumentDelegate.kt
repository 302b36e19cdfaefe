/*
 * Reads a typed value from a Fragment's arguments Bundle as a read-only delegated property.
 * getValue picks a Bundle getter by comparing the requested Class against a fixed set of types,
 * and any other type falls back to an untyped Bundle lookup.
 */
package com.ixlevia.photostudio.utils.extensions

import android.os.Bundle
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class FragmentArgumentDelegate<T>(private val clazz: Class<T>, private val key: String, private val defaultValue: T) : ReadOnlyProperty<Fragment, T> {

    /**
     * Checks containsKey first, so a missing key yields defaultValue instead of a primitive
     * getter's zero.
     */
    private fun extractArgument(args: Bundle?, key: String, defaultValue: Any?, supplier: Bundle.() -> Any?): Any? =
        if (args != null && args.containsKey(key)) args.supplier() else defaultValue

    private fun getStringArgument(bundle: Bundle) = bundle.getString(key)
    private fun getCharSequenceArgument(bundle: Bundle) = bundle.getCharSequence(key)
    private fun getCharArgument(bundle: Bundle) = bundle.getChar(key)
    private fun getByteArgument(bundle: Bundle) = bundle.getByte(key)
    private fun getFloatArgument(bundle: Bundle) = bundle.getFloat(key)
    private fun getLongArgument(bundle: Bundle) = bundle.getLong(key)
    private fun getIntArgument(bundle: Bundle) = bundle.getInt(key)

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        // If both the Bundle value and the default are null, IllegalArgumentException is thrown;
        // for example, a null String default with a missing key throws.
        return (when {
            clazz == String::class.java -> extractArgument(thisRef.arguments, key, defaultValue, ::getStringArgument)
            clazz == CharSequence::class.java -> extractArgument(thisRef.arguments, key, defaultValue, ::getCharSequenceArgument)
            clazz == Char::class.javaPrimitiveType -> extractArgument(thisRef.arguments, key, defaultValue, ::getCharArgument)
            clazz == Byte::class.javaPrimitiveType -> extractArgument(thisRef.arguments, key, defaultValue, ::getByteArgument)
            clazz == Float::class.javaPrimitiveType -> extractArgument(thisRef.arguments, key, defaultValue, ::getFloatArgument)
            clazz == Long::class.javaPrimitiveType -> extractArgument(thisRef.arguments, key, defaultValue, ::getLongArgument)
            // Int matches only the boxed Integer class, so a Class holding primitive int reaches
            // the untyped else branch.
            clazz == Int::class.javaObjectType -> extractArgument(thisRef.arguments, key, defaultValue, ::getIntArgument)
            else -> thisRef.arguments?.get(key) ?: defaultValue
        } ?: throw IllegalArgumentException("Unsupported Fragment Argument type")) as T
    }
}
