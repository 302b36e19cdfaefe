package com.ixlevia.posters.utils

import android.graphics.Bitmap
import app.context.StudioLib
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.BitmapUtils
import com.ixlevia.photostudio.utils.ExifOrientationUtils
import com.ixlevia.photostudio.utils.FileIOTools
import cookie.GridSplitCookie
import java.io.IOException

/** Cuts the photo of a grid split into its tiles, as GridSplitImageView shows the grid. */
object ImageSplitter {

    /** Columns and rows for each mode and orientation, as GridSplitImageView draws them. */
    fun gridSize(mode: Int, orientation: Int): Pair<Int, Int> = when {
        mode == 4 -> 3 to 3
        mode == 3 -> if (orientation == 1) 3 to 2 else 2 to 3
        mode == 1 -> if (orientation == 1) 3 to 1 else 1 to 3
        mode == 0 -> if (orientation == 1) 2 to 1 else 1 to 2
        else -> 2 to 2
    }

    /**
     * The grid covers the largest area of its aspect ratio in the upright photo, made smaller by
     * the zoom and moved against the pan. Tiles are saved row by row, left to right, as JPEG files
     * in the app's data folder.
     */
    @Throws(IOException::class)
    fun splitIntoTiles(cookie: GridSplitCookie): List<PhotoPath> {
        val cipher = if (PresetKeyResolver.isPosterImage(cookie.photoPath)) PresetKeyResolver.getCurrentStyleKey() else null
        val loaded = BitmapUtils.loadFittedBitmap(cookie.photoPath, cipher, 0)
            ?: throw IOException("Can't read ${cookie.photoPath}")
        val bitmap = BitmapUtils.rotateBitmap(loaded, ExifOrientationUtils.getOrientationInfo(cookie.photoPath).rotation)
        val (columns, rows) = gridSize(cookie.mode, cookie.orientation)
        val ratio = columns.toFloat() / rows
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()
        val gridWidth = (if (ratio >= width / height) width else height * ratio) / cookie.zoom
        val gridHeight = gridWidth / ratio
        val left = (width / 2 - cookie.panX * width / cookie.zoom - gridWidth / 2).coerceIn(0f, width - gridWidth)
        val top = (height / 2 - cookie.panY * height / cookie.zoom - gridHeight / 2).coerceIn(0f, height - gridHeight)
        val tileWidth = (gridWidth / columns).toInt()
        val tileHeight = (gridHeight / rows).toInt()
        val dir = FileIOTools.getDataDirWithFreeSpaceCheck(StudioLib.getAppContext())
        val name = FileIOTools.getNewFileName()
        val paths = ArrayList<PhotoPath>()
        for (row in 0 until rows) {
            for (column in 0 until columns) {
                val tile = Bitmap.createBitmap(bitmap, (left + column * tileWidth).toInt(), (top + row * tileHeight).toInt(), tileWidth, tileHeight)
                val path = FileIOTools.save2file(tile, dir, "${name}_${paths.size + 1}.jpg")
                    ?: throw IOException("Can't save a tile in $dir")
                paths.add(PhotoPath.ofPath(path))
                tile.recycle()
            }
        }
        bitmap.recycle()
        return paths
    }
}
