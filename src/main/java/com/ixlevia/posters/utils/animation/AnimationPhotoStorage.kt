package com.ixlevia.posters.utils.animation

import android.content.Context
import android.net.Uri
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.PSFileProvider
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.ui.animation.PhotoAnimation
import com.ixlevia.posters.utils.CustomStyleBuilder
import java.io.File
import java.io.FileNotFoundException

fun updateStyleAnimationPhotos(
    context: Context,
    stylePath: String,
    previous: Style,
    current: Style
) {
    // Pages are matched by position, so previous must have at least as many pages as current.
    current.pages.forEachIndexed { pageIndex, newPage ->
        val oldPage = previous.pages[pageIndex]
        newPage.files.forEachIndexed { fileIndex, newFile ->
            newFile.resolveFileType()
            // Files are matched by position first. A layer with no file at that position in the
            // previous page is handled by the branch further down.
            if (fileIndex < oldPage.files.size) {
                val oldFile = oldPage.files[fileIndex]
                oldFile.resolveFileType()
                // If the layer indices differ at the same position, nothing is copied or deleted
                // for this file.
                if (oldFile.layerIndex == newFile.layerIndex) {
                    val oldAnimation = oldFile.animation
                    val newAnimation = newFile.animation
                    if (oldFile.type == FileType.MASKED_PHOTO && newFile.type == FileType.MASKED_PHOTO) {
                        if (oldAnimation is PhotoAnimation && newAnimation is PhotoAnimation) {
                            updateAnimationPhotos(context, stylePath, pageIndex, fileIndex, oldAnimation, newAnimation)
                        } else {
                            // The previous layer had no photo animation, so none of the new photos
                            // is in the style folder yet. Every entry is copied and its path
                            // replaced.
                            if (newAnimation is PhotoAnimation) {
                                newAnimation.animationPhotos.forEachIndexed { photoIndex, path ->
                                    val updatedPath = copyPhotoToStyleDir(context, path, stylePath, pageIndex, fileIndex)
                                    newAnimation.animationPhotos[photoIndex] = updatedPath
                                }
                            }
                        }
                    }
                }
            } else if (newFile.type == FileType.MASKED_PHOTO) {
                // Layer without a counterpart in the previous style: copy all of its photos
                val newAnimation = newFile.animation
                if (newAnimation is PhotoAnimation) {
                    newAnimation.animationPhotos.forEachIndexed { photoIndex, path ->
                        val updatedPath = copyPhotoToStyleDir(context, path, stylePath, pageIndex, fileIndex)
                        newAnimation.animationPhotos[photoIndex] = updatedPath
                    }
                }
            }
        }
    }
}

/**
 * Mutates currentAnimation.animationPhotos in place and returns the same instance.
 */
fun updateAnimationPhotos(
    context: Context,
    stylePath: String,
    pageIndex: Int,
    fileIndex: Int,
    previousAnimation: PhotoAnimation,
    currentAnimation: PhotoAnimation
): PhotoAnimation {
    val oldPhotoPaths = previousAnimation.animationPhotos
    val newPhotoPaths = currentAnimation.animationPhotos
    // An empty new list means every old photo is deleted, and then the folder is removed. The
    // folder uses the 1-based numbering of getAnimationPhotosDir. File.delete only removes the
    // directory if it is already empty.
    if (newPhotoPaths.isEmpty()) {
        val dirPath = getAnimationPhotosDir(stylePath, pageIndex + 1, fileIndex + 1)
        oldPhotoPaths.forEach { photoUri ->
            context.contentResolver.delete(Uri.parse(photoUri), null, null)
        }
        val dir = File(dirPath)
        if (dir.isDirectory) {
            dir.delete()
        }
        return currentAnimation
    } else {
        // Worked example: old [a,b,c] and new [a,x]. Index 0 matches and is kept. At index 1, x is
        // not among the old photos, so it is copied and replaced. b is not in the new list, so it
        // is deleted. Index 2 is past the end of the new list, and c is not in it, so c is
        // deleted.
        oldPhotoPaths.forEachIndexed { index, photoUri ->
            if (index > newPhotoPaths.size - 1) {
                if (!newPhotoPaths.contains(photoUri)) {
                    context.contentResolver.delete(Uri.parse(oldPhotoPaths[index]), null, null)
                }
            } else {
                if (newPhotoPaths[index] != photoUri) {
                    // A photo already in the style folder is not copied again; the old file is
                    // kept while the new list still uses it.
                    if (!oldPhotoPaths.contains(newPhotoPaths[index])) {
                        val updatedPath = copyPhotoToStyleDir(context, newPhotoPaths[index], stylePath, pageIndex, fileIndex)
                        currentAnimation.animationPhotos[index] = updatedPath
                    }
                    if (!newPhotoPaths.contains(photoUri)) {
                        context.contentResolver.delete(Uri.parse(oldPhotoPaths[index]), null, null)
                    }
                }
            }
        }

        // New entries past the old list's length have no old counterpart, so each is copied into
        // the style folder.
        if (oldPhotoPaths.size < newPhotoPaths.size) {
            for (index in oldPhotoPaths.size until newPhotoPaths.size) {
                val newPhotoPath = newPhotoPaths[index]
                val updatedPath = copyPhotoToStyleDir(context, newPhotoPath, stylePath, pageIndex, fileIndex)
                currentAnimation.animationPhotos[index] = updatedPath
            }
        }
        return currentAnimation
    }
}

fun copyPhotoToStyleDir(
    context: Context,
    uriString: String,
    stylePath: String,
    pageIndex: Int,
    fileIndex: Int
): String {
    val ext = CustomStyleBuilder.getFileExtension(context, uriString)
    // For example, stylePath "s", pageIndex 0, fileIndex 2, timestamp 1000 and ext "jpg" give
    // "s/1/animation_photos_3/image_1000.jpg".
    val photoPath = freeTimestampedPath { getAnimationPhotoPath(stylePath, pageIndex + 1, fileIndex + 1, it, ext) }
    val photoFile = File(photoPath)
    // The animation photos folder may not exist yet on the first copy for a layer.
    photoFile.parentFile.mkdirs()
    // If the source cannot be opened nothing is written and no URI is returned.
    val inputStream = FileIOTools.openStream(context, "", uriString) ?: throw FileNotFoundException(uriString)
    inputStream.use { input ->
        photoFile.outputStream().use { output ->
            input.copyTo(output)
        }
    }
    // The returned string is a content URI, not a file path. This is the form that
    // updateAnimationPhotos later deletes through the content resolver.
    return PSFileProvider.getUriForFile(context, "com.ixlevia.posters.provider", photoFile).toString()
}

fun getAnimationPhotosDir(stylePath: String, pageNum: Int, fileNum: Int): String {
    return "$stylePath/$pageNum/animation_photos_$fileNum"
}

fun getAnimationPhotoPath(stylePath: String, pageNum: Int, fileNum: Int, timeStamp: Long, ext: String): String {
    val photosDir = getAnimationPhotosDir(stylePath, pageNum, fileNum)
    return "$photosDir/image_$timeStamp.$ext"
}

/**
 * Names carry a millisecond timestamp: the path for the current one, advanced past any name already taken, so copies
 * made within one millisecond keep apart.
 */
fun freeTimestampedPath(pathOf: (Long) -> String): String {
    var timeStamp = System.currentTimeMillis()
    // If image_1000 is taken, 1001 is tried, and so on until a name is free.
    while (File(pathOf(timeStamp)).exists()) timeStamp++
    return pathOf(timeStamp)
}
