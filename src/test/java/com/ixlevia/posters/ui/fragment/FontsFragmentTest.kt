package com.ixlevia.posters.ui.fragment

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.context.StudioLib
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.layer.StyleTextLayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.idleUntil
import testsupport.openServedStyle
import testsupport.panel
import testsupport.select

/** D1 in the poster editor: the text's fonts panel lays out its font rows, and a font tapped there is the text's font. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class FontsFragmentTest {
    @Test
    fun fontPickedInTheFontsPanelIsTheTextsFont() {
        ContentServer.start().use {
            val (editor, page) = openServedStyle(1000103)
            val text = page.layers.filterIsInstance<StyleTextLayer<*>>().single()
            editor.select(text.bounds.centerX() to text.bounds.centerY(), 3f to 3f)
            idleUntil { editor.findViewById<View>(R.id.text_fonts)?.isShown == true }
            editor.findViewById<View>(R.id.text_fonts).performClick()
            idleUntil { editor.panel() is FontsFragment }
            val list = editor.panel()!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
            // the panel opens on the style's own fonts; its back row leads to all the fonts
            idleUntil { list.findViewById<View>(R.id.back_button) != null }
            list.findViewById<View>(R.id.back_button).performClick()
            // a laid-out row of a font other than the text's
            val other = {
                (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull {
                    it.id != text.component.fontId && StudioLib.getProjectConfig().getFontById(it.id) != null
                }
            }
            idleUntil { other() != null }
            val row = other()!!
            val picked = row.id
            row.performClick()
            idleUntil { text.component.fontId == picked }
            assertEquals(picked, text.component.fontId)
        }
    }
}
