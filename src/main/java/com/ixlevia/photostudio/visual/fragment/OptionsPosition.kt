/*
 * Shifts the fragment's current component so that its edge does not pass a boundary taken from the
 * fragment's root view. In landscape, getPanelBoundary limits the component's right edge, or its
 * left edge in RTL. Otherwise, getBottomBoundary limits its bottom edge. Local edge positions are
 * multiplied by main_image's scaleX before they are compared in pixels, and the correction is
 * divided by the same factor. Both functions return early when the fragment's view is not a
 * ViewGroup, the component is null or the boundary is negative.
 */
package com.ixlevia.photostudio.visual.fragment

import android.view.View
import android.view.ViewGroup
import app.texture.control.LayerTouchController
import com.ixlevia.posters.R
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.photostudio.visual.components.PhotoTextComponent
import app.context.StudioLib

/**
 * Performs moving the component to fit into the visible image part
 */
fun BaseOptionsFragment<LayerTouchController>.alignComponentToImage() {
    val root = view as? ViewGroup ?: return
    val component = component ?: return

    if (StudioLib.isLandscape()) {
        val minChildX = getPanelBoundary(root)
        if (minChildX < 0) return
        val mainImage = activity?.findViewById<View>(R.id.main_image)
        val scaleFactor = mainImage?.scaleX ?: 1f
        val isRtl = ResourceUtils.isLayoutRtl()
        // In RTL the left of main_image's parent is subtracted from the boundary; in LTR the
        // boundary is used unchanged.
        val imageRight = (minChildX - (if (isRtl) ((mainImage?.parent as? ViewGroup)?.left ?: 0) else 0))
        // The layer's edges are measured from its origin. The tablet banner width is added only
        // in LTR.
        val xPos = component.originX + ((if (isRtl) component.polygonLeft else component.polygonRight) * scaleFactor).toInt() + (if (isRtl) 0 else activity?.findViewById<View>(R.id.banner_layout_native_tablet)?.width ?: 0)

        val condition = if (isRtl) {
            xPos < imageRight
        } else {
            xPos > imageRight
        }
        if (condition) {
            // delta is how far the edge passes the limit in unscaled units. With polygonRight 500,
            // imageRight 800, scale 2, originX 100 and no banner, it is 500 - (800 / 2 - 100) =
            // 200.
            val delta = (if (isRtl) component.polygonLeft else component.polygonRight) - (imageRight / scaleFactor -
                component.originX - (if (isRtl) 0 else activity?.findViewById<View>(R.id.banner_layout_native_tablet)?.width ?: 0))
            component.setTranslateX(delta.toInt())
        }
    } else {
        val minChildY = getBottomBoundary(root)
        if (minChildY < 0) return

        val mainImage = activity?.findViewById<View?>(R.id.main_image)
        val scaleFactor = mainImage?.scaleX ?: 1f

        // With polygonBottom 300, originY 50 and scale 2, the scaled bottom is 700. Against
        // minChildY 600, the translation is 300 - (600 - 50) / 2 = 25.
        if (((component.polygonBottom + component.originY) * scaleFactor).toInt() > minChildY) {
            component.setTranslateY((component.polygonBottom - (minChildY - component.originY) / scaleFactor).toInt())
        }
    }
}

/**
 * Performs moving the component to fit into the visible image part
 */
fun BaseOptionsFragment<PhotoTextComponent>.alignComponentToImageOptionally(alignX: Boolean = true) {
    val root = view as? ViewGroup ?: return
    val component = this.component ?: return

    // When alignX is false, a landscape layout falls through to the bottom-edge check below.
    if (StudioLib.isLandscape() && alignX) {
        val minChildX = getPanelBoundary(root)
        if (minChildX < 0) return
        val mainImage = activity?.findViewById<View>(R.id.main_image)
        val scaleFactor = mainImage?.scaleX ?: 1f
        val isRtl = ResourceUtils.isLayoutRtl()
        val imageRight = (minChildX - (if (isRtl) ((mainImage?.parent as? ViewGroup)?.left ?: 0) else 0))
        val xPos = component.offsetX + ((if (isRtl) component.getLeftEdge() else component.getRightEdge()) * scaleFactor).toInt() + (if (isRtl) 0 else (activity?.findViewById<View>(R.id.banner_layout_native_tablet)?.width ?: 0))
        val condition = if (isRtl) {
            xPos < imageRight
        } else {
            xPos > imageRight
        }
        if (condition) {
            component.prepareForMove()
            if (isRtl) {
                // Unlike the other function, this sets the edge itself to the limit instead of
                // applying a translation delta.
                component.setLeftEdge(imageRight / scaleFactor - component.offsetX)
            } else {
                component.setRightEdge(imageRight / scaleFactor - component.offsetX -
                        (activity?.findViewById<View>(R.id.banner_layout_native_tablet)?.width ?: 0))
            }
        }
    } else {
        // In portrait, or when alignX is false, only the bottom edge is clamped to the bottom
        // boundary.
        val minChildY = getBottomBoundary(root)
        if (minChildY < 0) return
        val mainImage = activity?.findViewById<View>(R.id.main_image)
        val scaleFactor = mainImage?.scaleX ?: 1f
        if ((((component.getBottomEdge() + component.offsetY) * scaleFactor).toInt()) > minChildY) {
            component.prepareForMove()
            component.setBottomEdge((minChildY - component.offsetY) / scaleFactor)
        }
    }
}
