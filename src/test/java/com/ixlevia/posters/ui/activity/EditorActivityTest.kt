/*
 * Checks, under Robolectric on a fixed 411×731 dp screen, that a served style opened in the editor
 * has one text layer reading "Happy birthday", and that after the text is changed to "Happy 30th",
 * the undo menu item brings the old text back.
 */
package com.ixlevia.posters.ui.activity

import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.layer.StyleTextLayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.editText
import testsupport.idleUntil
import testsupport.openServedStyle

/** C3: a served style, downloaded and decrypted, opens in the editor from its preview; its text is edited and undone. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class EditorActivityTest {
    @Test
    fun servedStyleTextIsEditedAndUndone() {
        // The content server is closed by use when the block ends, so the style is served only for
        // this test.
        ContentServer.start().use {
            val (editor, page) = openServedStyle(1000103)
            // single() fails if the page has no text layer or more than one, so this style must
            // carry exactly one.
            assertEquals("Happy birthday", page.layers.filterIsInstance<StyleTextLayer<*>>().single().component.text)
            val text = editText(editor, page, "Happy 30th")
            shadowOf(editor).clickMenuItem(R.id.menu_action_undo)
            // idleUntil is given the same condition the next line asserts, so the undo has a
            // chance to land before the assertion checks it.
            idleUntil { text.component.text == "Happy birthday" }
            assertEquals("Happy birthday", text.component.text)
        }
    }
}
