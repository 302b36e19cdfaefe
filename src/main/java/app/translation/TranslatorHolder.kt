/*
 * Wraps a list of translators in a class with a read-only property.
 */
package app.translation

import kotlin.reflect.jvm.internal.impl.types.v0_2

class TranslatorHolder(val translators: List<v0_2>)
