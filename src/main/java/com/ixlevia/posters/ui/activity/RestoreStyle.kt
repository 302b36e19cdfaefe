package com.ixlevia.posters.ui.activity

import android.os.Bundle

/**
 * The style controller reads its own saved state from this Bundle.
 */
internal fun EditorActivity.restoreStyle(state: Bundle) {
    styleControllerOf.restoreState(state)
}
