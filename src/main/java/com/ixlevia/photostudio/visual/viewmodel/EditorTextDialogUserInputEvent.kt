/*
 * Enumerates editor text dialog input events, including a NONE constant.
 */
package com.ixlevia.photostudio.visual.viewmodel

enum class EditorTextDialogUserInputEvent {
    NONE,
    CLICK_ENTER_TEXT,
    CLICK_PREVIOUS_TEXT,
    CLICK_ART_TEXT
}
