/*
 * Declares tap, redraw and release hooks for layers, extending ShiftMenuListener.
 */
package com.ixlevia.posters.ui.layer

import app.ui.callbacks.ShiftMenuListener

/**
 * Callbacks implemented by layers.
 */
interface LayerCallbacks : ShiftMenuListener {
  fun onLayerTap()
  fun invalidate()
  fun onLayerRelease()
}
