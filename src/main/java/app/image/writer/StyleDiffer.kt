/*
 * Decides whether the animation settings of a style differ from a previous version.
 * hasStyleChanges pairs pages by id, and within each page pairs text and file layers by
 * layerIndex. It compares each pair with animationsEqual, which checks photo lists with
 * animationPhotosEqual.
 */
package app.image.writer

import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.PhotoAnimation

/**
 * The comparison is order-sensitive: [a, b] and [b, a] count as unequal even though they hold the
 * same photos.
 */
private fun animationPhotosEqual(previousAnimation: PhotoAnimation, animation: PhotoAnimation): Boolean {
    val oldPhotos = previousAnimation.animationPhotos
    val photos = animation.animationPhotos
    if (oldPhotos.isEmpty() && photos.isEmpty()) return true
    if (oldPhotos.isEmpty() && photos.isNotEmpty()) return false
    if (oldPhotos.isNotEmpty() && photos.isEmpty()) return false
    if (oldPhotos.size != photos.size) return false
    oldPhotos.forEachIndexed { index, uriString ->
        if (uriString != photos[index]) return false
    }
    return true
}

/**
 * Two nulls count as equal, and a null never equals a non-null animation. Photo lists are compared
 * only when both sides are PhotoAnimation.
 */
private fun animationsEqual(previousAnimation: Animation?, animation: Animation?): Boolean {
    if (previousAnimation == null || animation == null) {
        return previousAnimation == null && animation == null
    }
    if (previousAnimation.type != animation.type) return false
    if (previousAnimation.order != animation.order) return false
    if (previousAnimation.duration != animation.duration) return false
    if (previousAnimation.nextAnimationDelay != animation.nextAnimationDelay) return false
    if (previousAnimation is PhotoAnimation && animation is PhotoAnimation) {
        if (!animationPhotosEqual(previousAnimation, animation)) return false
    }
    return true
}

/**
 * Returns true at the first paired layer whose animations differ. Pages or layers with no
 * counterpart of the same id or layerIndex are not compared.
 */
fun hasStyleChanges(previousStyle: Style, style: Style): Boolean {
    val pages = previousStyle.pages
    val stylePages = style.pages
    pages.forEach { page ->
        stylePages.forEach { stylePage ->
            if (page.id != stylePage.id) return@forEach
            page.strings!!.forEach { text ->
                stylePage.strings!!.forEach { styleText ->
                    if (text.layerIndex != styleText.layerIndex) return@forEach
                    if (!animationsEqual(text.animation, styleText.animation)) {
                        return true
                    }
                }
            }
            page.files.forEach { file ->
                stylePage.files.forEach { styleFile ->
                    if (file.layerIndex != styleFile.layerIndex) return@forEach
                    if (!animationsEqual(file.animation, styleFile.animation)) {
                        return true
                    }
                }
            }
        }
    }
    return false
}
