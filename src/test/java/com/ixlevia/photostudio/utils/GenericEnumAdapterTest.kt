/*
 * A null written by GenericEnumAdapter for ShapeType, once read back by the same adapter, yields
 * its default, NONE.
 */
package com.ixlevia.photostudio.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class GenericEnumAdapterTest {
    @Test
    fun nullWrittenByTheAdapterReadsBackAsTheDefault() {
        val adapter = GenericEnumAdapter(DrawFigureBgHelper.ShapeType::class.java, "stName", DrawFigureBgHelper.ShapeType.NONE)
        assertEquals(DrawFigureBgHelper.ShapeType.NONE, adapter.fromJson(adapter.toJson(null)))
    }
}
