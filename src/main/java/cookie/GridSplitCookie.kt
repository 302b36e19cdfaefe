package cookie

import com.ixlevia.photostudio.data.PhotoPath

/**
 * What the grid split screen hands on: the photo, the grid (mode and orientation, as in
 * GridSplitImageView), the zoom and the pan as fractions of the photo's width and height.
 */
data class GridSplitCookie(
    val photoPath: PhotoPath,
    val orientation: Int,
    val mode: Int,
    val zoom: Float,
    val panX: Float,
    val panY: Float
)
