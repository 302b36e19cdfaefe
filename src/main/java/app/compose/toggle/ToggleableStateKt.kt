/*
 * Maps true to ToggleableState.On and false to Off.
 */
package app.compose.toggle

import androidx.compose.ui.state.ToggleableState

public fun toToggleableState(value: Boolean): ToggleableState =
    if (value) ToggleableState.On else ToggleableState.Off
