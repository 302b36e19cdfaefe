/*
 * Keeps an editing layer inside the screen area that option panels leave free. The private
 * scanners walk the fragment root's children from last to first and return one pixel boundary, or
 * -1 when no child qualifies. In landscape that boundary is a side-panel edge, picked by layout
 * direction; otherwise it is the top of a full-width bottom panel. The sticker and text adjusters
 * combine it with the editor view's scale and, in landscape, the side panel width, and move the
 * layer only when its scaled far edge crosses the boundary.
 */
package com.ixlevia.photostudio.visual.fragment

import android.graphics.Matrix
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.photostudio.visual.components.MultiTextEditorLayout
import com.ixlevia.photostudio.visual.components.TextEditorComponent
import app.context.StudioLib
import com.ixlevia.posters.R
import app.texture.control.LayerTouchController

/**
 * Returns the largest global right edge among visible children that are narrower than root and
 * taller than half of it, plus the visible frame's top offset; the sidePanel and empty groups are
 * ignored. Example: a child ending at x 900 with frame top 24 yields 924.
 */
private fun getRightPanelEdge(root: ViewGroup): Int {
    val rootWindowRect = Rect()
    root.getWindowVisibleDisplayFrame(rootWindowRect)
    val paddingTop: Int = rootWindowRect.top
    var rightBoundary = 0

    for (i in root.childCount - 1 downTo 0) {
        val child = root.getChildAt(i)
        if (child.id == R.id.sidePanel || (child is ViewGroup && child.childCount == 0)) {
            continue
        }
        if (child.visibility != View.VISIBLE) {
            continue
        }

        // Check if this is a right panel: narrow width but tall height
        if (child.width < root.width && child.height > root.height / 2) {
            val childRect = Rect()
            child.getGlobalVisibleRect(childRect)
            val childRight = childRect.right
            if (childRight > rightBoundary) {
                rightBoundary = childRight + paddingTop
            }
        }
    }

    return if (rightBoundary == 0) -1 else rightBoundary
}

private fun getLeftBoundary(root: ViewGroup) : Int =
    findLeftBoundary(root, true)

/**
 * Narrows w from the root width to the smallest screen x of a tall child that starts left of the
 * current w, minus the frame top offset. Children with left 0, or with x below 1 or at least w,
 * are skipped, and visibility is not checked. Example: width 1080, child at screen x 700 and frame
 * top 24 give 676.
 */
private fun findLeftBoundary(root: ViewGroup, checkChildViewGroup: Boolean) : Int {
    val r = Rect()
    root.getWindowVisibleDisplayFrame(r)
    val position = IntArray(2)
    var w = root.width
    val paddingTop = r.top

    for (i in root.childCount - 1 downTo 0) {
        val child = root.getChildAt(i)
        if (child.id == R.id.sidePanel || (child is ViewGroup && child.childCount == 0)) {
            continue
        }
        if (child.height > root.height / 2) {
            // The nested call passes false, so the scan goes at most one group deep.
            val c = if (child is ViewGroup && checkChildViewGroup) {
                // fall back to the group's own position if none of its children qualifies
                findLeftBoundary(child, false).takeIf { it != -1 } ?: run {
                    child.getLocationOnScreen(position)
                    position[0]
                }
            } else {
                child.getLocationOnScreen(position)
                position[0]
            }
            if (child.left == 0 || c < 1 || c >= w) {
                continue
            }
            w = c - paddingTop
        }
    }
    return if (w == root.width) -1 else w
}

/**
 * RTL layouts look for a panel's right edge and other layouts for a left edge; both give -1 when
 * nothing qualifies.
 */
internal fun getPanelBoundary(root: ViewGroup) =
    if (ResourceUtils.isLayoutRtl()) {
        getRightPanelEdge(root)
    } else {
        getLeftBoundary(root)
    }

/**
 * Finds the highest window y, below the frame top, of a full-width child and returns it relative
 * to the frame top, or -1 if none. Example: root height 2000, frame top 24 and a full-width child
 * at y 1500 give 1476.
 */
internal fun getBottomBoundary(root: ViewGroup): Int {
    val r = Rect()
    var bottom = root.height
    val position = IntArray(2)
    root.getWindowVisibleDisplayFrame(r)
    for (i in root.childCount - 1 downTo 0) {
        val child = root.getChildAt(i)
        child.getLocationInWindow(position)
        if (r.top + 1 <= position[1] && position[1] < bottom && child.width == root.width) {
            bottom = position[1]
        }
    }
    return if (bottom == root.height) -1 else bottom - r.top
}

/**
 * Does nothing without a root ViewGroup, a controller or a non-negative boundary.
 */
fun Fragment.adjustStickerPosition(stickerComponent: LayerTouchController?) {
    val root = view as? ViewGroup ?: return
    if (stickerComponent == null) return
    if (StudioLib.isLandscape()) {
        val boundary = getPanelBoundary(root)
        if (boundary < 0) return
        val scale = activity?.findViewById<View?>(R.id.editorView)?.scaleX ?: 1f
        // Only one offset applies per direction: the side panel width in LTR, the editor parent's
        // left in RTL.
        val panelWidth = if (!ResourceUtils.isLayoutRtl()) {
            activity?.findViewById<View?>(R.id.sidePanel)?.width ?: 0
        } else {
            0
        }
        val activityViewPadding = if (ResourceUtils.isLayoutRtl()) {
            (activity?.findViewById<View?>(R.id.editorView)?.parent as? ViewGroup)?.left ?: 0
        } else {
            0
        }
        val maxPosX = boundary - activityViewPadding
        // A zero contentWidth falls back to originX.
        val originX = if (stickerComponent.contentWidth == 0) stickerComponent.originX else stickerComponent.contentWidth
        val skewX = if (ResourceUtils.isLayoutRtl()) stickerComponent.polygonLeft else stickerComponent.polygonRight
        val right = originX + panelWidth + (skewX*scale).toInt()
        if ((ResourceUtils.isLayoutRtl() && right >= maxPosX) || (!ResourceUtils.isLayoutRtl() && right <= maxPosX)) return // the component doesn't cross the right blocks boundary
        // Example LTR: originX 200, panelWidth 100, polygonRight 400 and scale 2 give right 1100;
        // with maxPosX 1000 the boundary is crossed, and translateX becomes 400 - (500 - 200 -
        // 100) = 200.
        stickerComponent.setTranslateX((skewX - (maxPosX.toFloat()/scale - originX.toFloat() - panelWidth.toFloat())).toInt())
    } else {
        val boundary = getBottomBoundary(root)
        if (boundary < 0) return
        val scale = activity?.findViewById<View>(R.id.editorView)?.scaleX ?: 1f
        val originY = if (stickerComponent.contentHeight == 0) stickerComponent.originY else stickerComponent.contentHeight
        val skewY = stickerComponent.polygonBottom + originY
        val bottom = (skewY*scale).toInt()
        if (bottom > boundary) {
            // Example: boundary 1000, originY 200, scale 2, polygonBottom 500 give bottom 1400, so
            // translateY becomes 500 - 800 / 2 = 100.
            stickerComponent.setTranslateY((stickerComponent.polygonBottom - (boundary.toFloat() - originY.toFloat())/scale).toInt())
        }
    }
}

/**
 * Skips the adjustment when the fragment has no current component.
 */
fun BaseOptionsFragment<LayerTouchController>.adjustStickerPositionForOptions() {
    val component = component ?: return
    adjustStickerPosition(component)
}

/**
 * Unlike the sticker version, this resets the transform and sets an absolute position; with
 * landscapeSupport false the bottom-boundary branch runs even in landscape.
 */
fun Fragment.adjustTextPosition(textComponent: TextEditorComponent?, landscapeSupport: Boolean) {
    val root = view as? ViewGroup ?: return
    if (textComponent == null) return
    if (StudioLib.isLandscape() && landscapeSupport) {
        val boundary = getPanelBoundary(root)
        if (boundary < 0) return
        val topPanel = activity?.findViewById<View?>(R.id.editorView)
        // A MultiTextEditorLayout's scale is read from MSCALE_X of its transform matrix rather
        // than from scaleX.
        val scale = if (topPanel is MultiTextEditorLayout) {
            val values = FloatArray(9)
            topPanel.getTransformMatrix().getValues(values)
            values[Matrix.MSCALE_X]
        } else {
            topPanel?.scaleX ?: 1f
        }
        val panelWidth = if (!ResourceUtils.isLayoutRtl()) {
            activity?.findViewById<View?>(R.id.sidePanel)?.width ?: 0
        } else {
            0
        }
        val activityViewPadding = if (ResourceUtils.isLayoutRtl()) {
            (activity?.findViewById<View?>(R.id.editorView)?.parent as? ViewGroup)?.left ?: 0
        } else {
            0
        }
        val maxPosX = boundary - activityViewPadding
        val textSize = textComponent.getScaledWidth()
        val right = panelWidth + textComponent.marginX + (textSize*scale).toInt() // compute textSize with component's scale
        if ((ResourceUtils.isLayoutRtl() && right >= maxPosX) || (!ResourceUtils.isLayoutRtl() && right <= maxPosX)) return // the component doesn't cross the right blocks boundary
        // move the component back inside the available area
        textComponent.resetTransform()
        if (ResourceUtils.isLayoutRtl()) {
            // The end-relative position leaves out the side panel width, which is zero in RTL
            // anyway.
            textComponent.positionXFromEnd = maxPosX.toFloat()/scale - textComponent.marginX
        } else {
            // Example: maxPosX 1000, scale 2, marginX 50 and panelWidth 100 give positionX 500 -
            // 50 - 100 = 350.
            textComponent.positionX = maxPosX.toFloat()/scale - textComponent.marginX - panelWidth.toFloat()
        }
    } else {
        val boundary = getBottomBoundary(root)
        if (boundary < 0) return
        val topPanel = activity?.findViewById<View?>(R.id.editorView)
        val scale = if (topPanel is MultiTextEditorLayout) {
            val values = FloatArray(9)
            topPanel.getTransformMatrix().getValues(values)
            values[Matrix.MSCALE_X]
        } else {
            topPanel?.scaleX ?: 1f
        }
        val bottom = ((textComponent.textHeight + textComponent.marginY)*scale).toInt() // compute textHeight with component's scale
        if (bottom > boundary) {
            textComponent.resetTransform()
            // Example: boundary 1000, marginY 100 and scale 2 give positionY 450.
            textComponent.positionY = (boundary.toFloat() - textComponent.marginY)/scale
        }
    }
}

/**
 * landscapeSupport defaults to true, so the side-panel check runs unless a caller passes false.
 */
fun BaseOptionsFragment<TextEditorComponent>.adjustTextPositionForOptions(
    landscapeSupport: Boolean = true
) {
    val component = component ?: return
    adjustTextPosition(component, landscapeSupport)
}
