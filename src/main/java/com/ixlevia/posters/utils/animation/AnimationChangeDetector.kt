package com.ixlevia.posters.utils.animation

import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.PhotoAnimation

/**
 * Checks if two Style objects have changes in their animation properties.
 * Text and file layers are matched by page id and layer index; this includes:
 * - Animation presence (null vs non-null)
 * - Animation type
 * - Animation start offset, duration and end offset
 * - Photo animation paths
 *
 * @param previousStyle The original style (before edits)
 * @param style The edited style (after user changes)
 * @return true if animation properties have changed, false otherwise
 */
fun hasAnimationChanges(previousStyle: Style, style: Style): Boolean {
    // Only pages and layers present in both styles are compared; an added or removed page or layer
    // on its own never reports a change.
    for (oldPage in previousStyle.pages) {
        for (editedPage in style.pages) {
            if (oldPage.id == editedPage.id) {
                // strings must be non-null on every matched page, otherwise !! throws.
                for (originalElem in oldPage.strings!!) {
                    for (editedElem in editedPage.strings!!) {
                        if (originalElem.layerIndex == editedElem.layerIndex) {
                            val originalAnim = originalElem.animation
                            val editedAnim = editedElem.animation
                            // The first differing layer pair ends the search.
                            if (!animationsEqual(originalAnim, editedAnim)) {
                                return true
                            }
                        }
                    }
                }
                for (originalElem in oldPage.files) {
                    for (editedElem in editedPage.files) {
                        if (originalElem.layerIndex == editedElem.layerIndex) {

                            val originalAnim = originalElem.animation
                            val editedAnim = editedElem.animation
                            if (!animationsEqual(originalAnim, editedAnim)) {
                                return true
                            }
                        }
                    }
                }
            }
        }
    }
    return false
}

private fun animationsEqual(anim1: Animation?, anim2: Animation?): Boolean {
    // Both null - equal
    if (anim1 == null && anim2 == null) return true
    
    // One null, one not - not equal
    if (anim1 == null || anim2 == null) return false
    
    // Compare animation type first
    if (anim1.type != anim2.type) return false
    
    // Compare animation properties
    if (anim1.startDuration != anim2.startDuration) return false
    if (anim1.duration != anim2.duration) return false
    if (anim1.endDuration != anim2.endDuration) return false
    // Compare photo animations
    if (anim1 is PhotoAnimation && anim2 is PhotoAnimation) {
        return photoAnimationsEqual(anim1, anim2)
    }
    
    return true
}
/**
 * Compares two PhotoAnimation objects.
 * Checks if photo paths are equal in both animations.
 */
private fun photoAnimationsEqual(anim1: PhotoAnimation, anim2: PhotoAnimation): Boolean {
    val paths1 = anim1.animationPhotos
    val paths2 = anim2.animationPhotos
    
    // Both empty - equal
    if (paths1.isEmpty() && paths2.isEmpty()) return true
    
    // One empty, one not - not equal
    if (paths1.isEmpty() || paths2.isEmpty()) return false
    
    // Different size - not equal
    if (paths1.size != paths2.size) return false
    
    // Compare each path
    paths1.forEachIndexed { index, path1 ->
        if (path1 != paths2[index]) {
            return false
        }
    }
    
    return true
}
