package events

/** Debug settings: move the selected layer to x, y (in style units). */
class PositionChangeEvent(val x: Float, val y: Float)

/** Debug settings: set the selected text layer's size (in style units). */
class TextSizeChangeEvent(val textSize: Float)

/** Debug settings: centre the selected layer horizontally and/or vertically. */
class CenterAlignEvent(val isHorizontal: Boolean, val isVertical: Boolean)

/** The selected layer's bounds and font size, shown by the debug settings. */
class LayerSettingsEvent(val left: Float, val top: Float, val right: Float, val bottom: Float, val textSize: Float)

/** A layer was moved. */
class MoveLayerEvent

/** A layer of the page changed. */
class LayerChangedEvent
