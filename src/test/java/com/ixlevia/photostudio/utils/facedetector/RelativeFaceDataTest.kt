/*
 * Writes a RelativeFaceData with one landmark through Java object serialization and reads it back,
 * expecting an equal object, so it fails if any field cannot be written or changes on the way.
 */
package com.ixlevia.photostudio.utils.facedetector

import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

@RunWith(RobolectricTestRunner::class)
class RelativeFaceDataTest {
    @Test
    fun faceSurvivesSerialization() {
        val face = RelativeFaceData(RectF(0.25f, 0.1f, 0.75f, 0.6f), 3, listOf(RelativeFaceLandMark(1, 0.4f, 0.3f)), 0.9f, null, 0.8f)
        // use closes the ObjectOutputStream, which flushes it, before toByteArray reads the bytes.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(face) } }.toByteArray()
        val copy = ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() } as RelativeFaceData
        assertEquals(face, copy)
    }
}
