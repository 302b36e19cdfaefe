package app.ui.callbacks

import com.ixlevia.photostudio.utils.DrawFigureBgHelper
import com.ixlevia.posters.ui.listener.ValueType

/**
 * Shape listener.
 */
fun interface ShapeListener {
    /**
     * Handles changes to the shape value.
     *
     * @param shape The selected shape.
     * @param valueType The type of value being updated.
     */
    fun onShapeChanged(shape: DrawFigureBgHelper.ShapeType, valueType: ValueType)
}
