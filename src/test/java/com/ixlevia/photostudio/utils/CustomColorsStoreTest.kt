/*
 * Puts dropper slot colours into remote config, slot 0 with a strip colour and slot 1 without,
 * then checks that CustomColorsStore returns colour and strip-colour lists that stay index for
 * index in step.
 */
package com.ixlevia.photostudio.utils

import android.graphics.Color
import app.context.StudioLib
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomColorsStoreTest {
    @Test
    fun legacySlotWithoutStripColorKeepsThePairsInStep() {
        val remoteConfig = StudioLib.getRemoteConfig()
        remoteConfig.setString("DROPPER_SLOT_COLOR_0", Color.RED.toString())
        remoteConfig.setString("DROPPER_SLOT_STRIP_COLOR_0", Color.BLUE.toString())
        remoteConfig.setString("DROPPER_SLOT_COLOR_1", Color.GREEN.toString())

        // The slots come out reversed: slot 1 first, then slot 0.
        assertEquals(listOf(Color.GREEN, Color.RED), CustomColorsStore.getColors())
        // Slot 1 has no strip colour, so 0 takes its place, and BLUE stays at the index of RED.
        assertEquals(listOf(0, Color.BLUE), CustomColorsStore.stripColors)
    }
}
