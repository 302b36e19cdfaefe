package app.listener

/**
 * Told the size a bottom panel takes from the editor: its width in landscape and its height in
 * portrait, the other value 0; (0, 0) when the panel goes away.
 */
interface SizeListener {
    fun onSizeChanged(width: Int, height: Int)
}
