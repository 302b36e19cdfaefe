package com.ixlevia.photostudio.visual

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.idleUntil

/** The pack converter's button: OK once the conversion has finished closes the dialog, also for a dialog shown again. */
@RunWith(RobolectricTestRunner::class)
class PacksConverterDialogTest {
    class Host : AppCompatActivity(), PacksConverterDialog.ConverterCallback {
        val calls = mutableListOf<String>()
        override fun onDialogClosed() { calls += "closed" }
        override fun onCancelRequested() { calls += "cancel" }
    }

    @Test
    fun okAfterFinishReportsClose() {
        ContentServer.start().use {
            val host = Robolectric.buildActivity(Host::class.java).setup().get()
            // shown a second time, as a later start does, after the first one's button was pressed
            repeat(2) {
                val fragment = PacksConverterDialog.newInstance()
                fragment.show(host)
                var button: android.widget.Button? = null
                idleUntil {
                    button = (fragment.dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)
                    button?.text?.toString() == host.getString(R.string.ok)
                }
                button!!.performClick()
                idleUntil { host.calls.size > it }
            }
            assertEquals(listOf("closed", "closed"), host.calls)
        }
    }
}
