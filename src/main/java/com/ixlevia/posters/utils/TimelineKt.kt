/*
 * Computes timeline lengths: how long an item animates, how long a page lasts, and the total over
 * a run of pages. An item's length is its animation time plus a following pause. A page sums its
 * items and adds the remote-config between-pages delay when asked. It is stretched to the end of
 * the first video pageInterval finds, and then gets the move-animation time on top.
 */
package com.ixlevia.posters.utils

import com.ixlevia.clipstudio.data.Interval
import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.cookie.FillCookie
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.style.AnimatedStyle
import com.ixlevia.posters.ui.animation.Animation
import com.ixlevia.posters.ui.animation.AnimationType
import com.ixlevia.posters.ui.animation.PhotoAnimation
import app.context.StudioLib
import animation.AnimationLayer

/**
 * Sums the first endPage layers, and every layer except the last gets the between-pages delay;
 * with three layers and endPage 2, both counted layers include it.
 */
fun List<AnimationLayer>.totalDuration(endPage: Int = size): Long {
    return mapIndexed { index, page -> if (index < endPage) page.pageDuration(index < size - 1) else 0L }.sum()
}

fun Any.animationDuration(): Long {
    val animation = (this as? AnimatedStyle)?.animation ?: Animation()
    val isPhotoCookie = this is PhotoCookie
    val photoAnimation = if (isPhotoCookie) ((this as PhotoCookie).animation as? PhotoAnimation) else null
    val isPhotoAnimation = photoAnimation?.animationPhotos?.isNotEmpty() == true
    if (animation.type != AnimationType.NONE) {
        // Each photo of a photo animation, plus the original, is animated in and out
        val duration = if (isPhotoCookie && isPhotoAnimation) {
            // E.g. duration 500 with two extra photos gives 500 × 3 × 2 = 3000.
            animation.duration * ((this as PhotoCookie).animation as PhotoAnimation).animationPhotos.size.inc() * 2
        } else {
            animation.duration
        }
        // A GIF pauses for the rest of its playback, duration times multiplier truncated to Int
        // minus the animation time; other items pause only when their animation has a length.
        val pause = when (this) {
            is GifCookie -> (this.duration * this.durationMultiplier).toInt() - animation.duration
            else -> if (animation.duration != 0) animation.nextAnimationDelay else 0
        }
        return duration.toLong() + pause
    }
    return 0L
}

fun AnimationLayer.pageDuration(addPageDelay: Boolean): Long {
    val customDuration = if (addPageDelay) StudioLib.getRemoteConfig().getInt("BETWEEN_PAGES_DURATION") else 0
    val itemsDuration = styles.map { it.animationDuration() }.sum()
    val resultDuration = customDuration + itemsDuration
    val interval = pageInterval(addPageDelay)
    // E.g. items 3000 and delay 500: a video ending at 5000 makes the page 5000, while one ending
    // at 2000 leaves it at 3500.
    val resultInterval = itemsDuration + if (interval != null && interval.timeEnd > resultDuration) interval.timeEnd - itemsDuration else customDuration.toLong()
    return resultInterval + if (addPageDelay) StudioLib.getRemoteConfig().getInt("MOVE_ANIMATION_DURATION") else 0
}

fun AnimationLayer.pageInterval(addPageDelay: Boolean): Interval? {
    var animationStart = 0L
    // Items are visited in animation order, with non-animated items counting as order 0, so
    // animationStart is the summed length of the items visited before.
    val sorted = styles.sortedWith { o1, o2 ->
        val order1 = if (o1 is AnimatedStyle) o1.animation?.order else 0
        val order2 = if (o2 is AnimatedStyle) o2.animation?.order else 0
        compareValues(order1, order2)
    }
    sorted.forEach {
        val customDuration = if (addPageDelay) StudioLib.getRemoteConfig().getInt("BETWEEN_PAGES_DURATION") else 0
        val pageDuration = styles.map { item -> item.animationDuration() }.sum() + customDuration
        when {
            it is BackgroundCookie && it.isVideo -> {
                return Interval(0, pageDuration)
            }
            it is PhotoCookie && it.isVideo -> {
                val videoStart = animationStart + (it.animation?.duration ?: 0)
                val videoDuration = it.videoEnd - it.videoStart
                // A photo video starts after the earlier items plus its own intro animation. It
                // runs to the page end when repeating, otherwise for the clip length.
                return Interval(videoStart, if (it.repeatVideo) pageDuration else videoStart + videoDuration)
            }
            it is FillCookie && it.photoCookie?.isVideo == true -> {
                val videoDuration = it.photoCookie!!.videoEnd - it.photoCookie!!.videoStart
                return Interval(0, if (it.photoCookie?.repeatVideo == true) pageDuration else videoDuration)
            }
        }
        animationStart += it.animationDuration()
    }
    return null
}
