/*
 * Holds a video's width, height and rotation in degrees.
 */
package com.ixlevia.posters.utils

data class VideoSize(val width: Int, val height: Int, val rotationDegrees: Int)
