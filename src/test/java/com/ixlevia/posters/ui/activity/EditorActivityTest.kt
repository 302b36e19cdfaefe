package com.ixlevia.posters.ui.activity

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.fragment.OtherStylesFragment
import com.ixlevia.posters.ui.layer.StyleTextLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.editText
import testsupport.idleUntil
import testsupport.openServedStyle
import testsupport.panel

/**
 * C3: a served style, downloaded and decrypted, opens in the editor from its preview; its text is edited and undone;
 * its other-styles button lists its category's styles.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class EditorActivityTest {
    @Test
    fun servedStyleTextIsEditedAndUndone() {
        ContentServer.start().use {
            val (editor, page) = openServedStyle(1000103)
            assertEquals("Happy birthday", page.layers.filterIsInstance<StyleTextLayer<*>>().single().component.text)
            val text = editText(editor, page, "Happy 30th")
            shadowOf(editor).clickMenuItem(R.id.menu_action_undo)
            idleUntil { text.component.text == "Happy birthday" }
            assertEquals("Happy birthday", text.component.text)
        }
    }

    /**
     * C3: the other-styles button shows whole on the screen; a tap on it lists the styles of the style's category
     * (Birthday, 1000103 first) clear of the button, and a pick of another one starts the editor with it.
     */
    @Test
    fun otherStylesButtonListsTheCategoryAndOpensAPick() {
        ContentServer.start().use {
            val editor = openServedStyle(1000103).first
            val button = editor.findViewById<View>(R.id.otherStyles)
            idleUntil { button.isShown }
            val shown = Rect()
            assertTrue("$shown", button.getGlobalVisibleRect(shown) && shown.height() == button.height)
            button.performClick()
            var list: RecyclerView? = null
            idleUntil { list = (editor.panel() as? OtherStylesFragment)?.view?.findViewById(R.id.recycler); (list?.childCount ?: 0) > 1 }
            val shownIds = (0 until list!!.adapter!!.itemCount).map {
                list!!.scrollToPosition(it)
                idleUntil(1000) { false }
                list!!.findViewHolderForAdapterPosition(it)!!.itemView.id
            }
            assertEquals(listOf(1000103, 1000101, 1000102, 1000109), shownIds)
            assertFalse(Rect.intersects(Rect().also { button.getGlobalVisibleRect(it) }, Rect().also { list!!.getGlobalVisibleRect(it) }))
            list!!.scrollToPosition(1)
            idleUntil(1000) { false }
            list!!.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            val started = generateSequence { shadowOf(editor).nextStartedActivity }.first { it.component?.className == EditorActivity::class.java.name }
            assertEquals(1000101, started.getIntExtra("PACK_ID", 0))
        }
    }
}
