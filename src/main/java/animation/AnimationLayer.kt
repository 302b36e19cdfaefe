package animation

import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.cookie.FillCookie
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.style.AnimatedStyle
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.ui.animation.AnimationType

/**
 * One poster page as the renderers, video builders and parcels see it: its cookies in layer order,
 * the page's number and its size.
 */
class AnimationLayer(val styles: List<StyleBase>, val pageNumber: Int = 0, val width: Int = 0, val height: Int = 0) {

    /** True when the page holds a video: a video background, photo or photo fill. */
    val isVideo: Boolean
        get() = styles.any {
            (it is BackgroundCookie && it.isVideo) || (it is PhotoCookie && it.isVideo) ||
                (it is FillCookie && it.photoCookie?.isVideo == true)
        }

    /** True when the page holds a video the user picked: a photo's video reached by a content uri. */
    fun hasUserVideo(): Boolean = styles.any { it is PhotoCookie && it.isVideo && it.uri.isNotEmpty() }

    /** True when a cookie of the page has an animation other than NONE. */
    fun hasAnimation(): Boolean =
        styles.any { (it as? AnimatedStyle)?.animation?.let { a -> a.type != AnimationType.NONE } == true }
}
