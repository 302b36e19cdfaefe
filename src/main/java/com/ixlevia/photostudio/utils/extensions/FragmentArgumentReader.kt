/*
 * Exposes a fragment argument as a read-only delegated property. getValue uses the stored class to
 * choose which typed Bundle getter reads the key. readOrDefault falls back to the default when
 * there is no bundle or the key is absent. Any null result, such as an absent key with no default,
 * ends in an exception instead of a null T.
 */
package com.ixlevia.photostudio.utils.extensions

import android.os.Bundle
import androidx.fragment.app.Fragment
import kotlin.reflect.KProperty
import kotlin.properties.ReadOnlyProperty

class FragmentArgumentReader<out T : Any>(
    private val clazz: Class<T>,
    val key: String,
    private val defaultValue: T?
) : ReadOnlyProperty<Fragment, T> {

    // Returns the value read by [read] when the bundle holds [key], otherwise [defaultValue].
    private fun Bundle?.readOrDefault(key: String, defaultValue: Any?, read: Bundle.() -> Any?): Any? {
        return if (this != null && containsKey(key)) read() else defaultValue
    }

    override operator fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        return with(thisRef) {
            // Each branch matches one exact Class object: Long matches only the primitive long
            // class and Int only the boxed Integer class. Any other class, such as the boxed Long,
            // takes the untyped lookup.
            when (clazz) {
                String::class.java -> arguments.readOrDefault(key, defaultValue) { getString(key) }
                CharSequence::class.java -> arguments.readOrDefault(key, defaultValue) { getCharSequence(key) }
                Char::class.java -> arguments.readOrDefault(key, defaultValue) { getChar(key) }
                Byte::class.java -> arguments.readOrDefault(key, defaultValue) { getByte(key) }
                Float::class.java -> arguments.readOrDefault(key, defaultValue) { getFloat(key) }
                Long::class.javaPrimitiveType -> arguments.readOrDefault(key, defaultValue) { getLong(key) }
                Int::class.javaObjectType -> arguments.readOrDefault(key, defaultValue) { getInt(key) }
                else -> arguments?.get(key) ?: defaultValue
            } ?: throw IllegalArgumentException("Unsupported Fragment Argument type")
        } as T
    }
}
