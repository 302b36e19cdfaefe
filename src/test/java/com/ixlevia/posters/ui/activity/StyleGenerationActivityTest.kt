package com.ixlevia.posters.ui.activity

import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testsupport.BackendStub
import testsupport.openGeneratedDesign

/**
 * G1: the debug screen opens the generation wizard, whose Next leads through the photo and text steps to the
 * generation page; Generate writes a new style around the image the backend stand-in makes from the prompt, and
 * the style opens from its preview in the editor.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StyleGenerationActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() { BackendStub.baseUrl }
    }

    @Test
    fun generatedStyleOpensInTheEditor() {
        ContentServer.start().use {
            val page = openGeneratedDesign().second
            // The page has the generated image's portrait size, the image as its photo and the greeting texts.
            assertEquals(768 to 1024, page.stylePage!!.width to page.stylePage!!.height)
            assertTrue(page.layers.any { it is PhotoLayer && (it.style as StyleFile).name == "background.jpg" })
            assertTrue(page.layers.any { it is StyleTextLayer<*> })
        }
    }
}
