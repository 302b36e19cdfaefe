/*
 * Getter and setter pair for reading and writing one Float value.
 */
package com.ixlevia.photostudio.visual.fragment

interface FloatValueAccessor {
    fun getValue(): Float
    fun setValue(value: Float)
}
