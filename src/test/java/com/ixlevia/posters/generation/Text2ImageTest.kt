/*
 * Calls Text2Image.generate against a backend stub and checks the returned bitmap's size and the
 * colours of two corners against values computed from the prompt's SHA-256 digest.
 */
package com.ixlevia.posters.generation

import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.BackendStub

@RunWith(RobolectricTestRunner::class)
class Text2ImageTest {
    companion object {
        /**
         * Reads baseUrl once before any test, so whatever its first access sets up has already
         * run.
         */
        @BeforeClass @JvmStatic fun startBackend() { BackendStub.baseUrl }
    }

    @Test
    fun generateReturnsThePixelsTheServiceComputedFromThePrompt() {
        val prompt = "Christmas background"

        val bitmap = Text2Image.generate(prompt, Text2Image.Model.FLUX, Text2Image.Format.PORTRAIT)!!

        // The stand-in paints a gradient from the colour of the prompt's SHA-256 bytes 0-2 to
        // that of bytes 3-5.
        val digest = MessageDigest.getInstance("SHA-256").digest(prompt.toByteArray())
        // Packs three digest bytes into 0xRRGGBB; "and 0xFF" turns each signed byte into 0..255,
        // so the bytes 0x12, 0x34 and 0x56 give 0x123456.
        fun rgb(at: Int) = (0..2).fold(0) { acc, i -> (acc shl 8) or (digest[at + i].toInt() and 0xFF) }
        assertEquals(768 to 1024, bitmap.width to bitmap.height)
        // "and 0xFFFFFF" drops the alpha byte from getPixel's ARGB value.
        assertEquals(rgb(0), bitmap.getPixel(0, 0) and 0xFFFFFF)
        // (767, 1023) is the bottom-right pixel of the 768 by 1024 bitmap.
        assertEquals(rgb(3), bitmap.getPixel(767, 1023) and 0xFFFFFF)
    }
}
