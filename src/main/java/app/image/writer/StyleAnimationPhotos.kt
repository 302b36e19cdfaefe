/*
 * Copies the photos of a masked photo's photo animation into the style's own folder and deletes
 * photos an edit dropped. updateStyleAnimations pairs each current page and file with the previous
 * style's entry at the same index. It then hands photo animation pairs to updateAnimationPhotos,
 * or copies every photo when nothing comparable came before. Each copy goes through
 * copyToStyleFolder, whose returned URI string replaces the entry in the animation's list.
 */
package app.image.writer

import android.content.Context
import android.net.Uri

import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.PSFileProvider
import com.ixlevia.posters.data.style.FileType
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.ui.animation.PhotoAnimation
import com.ixlevia.posters.utils.CustomStyleBuilder
import com.ixlevia.posters.utils.animation.freeTimestampedPath

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

@Throws(FileNotFoundException::class)
fun copyToStyleFolder(
    context: Context,
    uriString: String,
    stylePath: String,
    pageIndex: Int,
    fileIndex: Int
): String {
    val ext = CustomStyleBuilder.getFileExtension(context, uriString)
    // Indices become one-based here: page 0, file 2 and extension jpg give
    // stylePath/1/animation_photos_3/image_<timestamp>.jpg, with freeTimestampedPath supplying the
    // timestamp.
    val path = freeTimestampedPath { animationPhotoPath(stylePath, pageIndex + 1, fileIndex + 1, it, ext) }
    val targetFile = File(path)
    // The per-layer folder may not exist yet, and FileOutputStream throws FileNotFoundException
    // when the parent directory is missing.
    targetFile.parentFile.mkdirs()
    (FileIOTools.openStream(context, "", uriString) ?: throw FileNotFoundException(uriString)).use { input ->
        FileOutputStream(targetFile).use { output -> input.copyTo(output) }
    }
    // The copy is returned as a content URI string, the form that is stored in animationPhotos and
    // later passed to contentResolver.delete.
    return PSFileProvider.getUriForFile(context, "com.ixlevia.posters.provider", targetFile).toString()
}

/**
 * Reconciles the two photo lists position by position and returns currentAnimation with copied
 * URIs written into its list. For example, old [a, b, c] and new [a, d] give: index 0 matches,
 * index 1 copies d and deletes b, and index 2 lies past the new list so c is deleted.
 */
@Throws(FileNotFoundException::class)
fun updateAnimationPhotos(
    context: Context,
    stylePath: String,
    pageIndex: Int,
    fileIndex: Int,
    previousAnimation: PhotoAnimation,
    currentAnimation: PhotoAnimation
): PhotoAnimation {
    val oldPhotos = previousAnimation.animationPhotos
    val newPhotos = currentAnimation.animationPhotos
    // An empty new list means the animation has no photos left, so every old photo and then the
    // layer's folder are removed.
    if (newPhotos.isEmpty()) {
        val dirPath = animationPhotosDir(stylePath, pageIndex + 1, fileIndex + 1)
        oldPhotos.forEach {
            context.contentResolver.delete(Uri.parse(it), null, null)
        }
        val dir = File(dirPath)
        if (dir.isDirectory) {
            dir.delete()
            return currentAnimation
        }
    } else {
        oldPhotos.forEachIndexed { i, uriString ->
            if (i > newPhotos.size - 1) {
                // An old photo that moved to another position in the new list is kept.
                if (!newPhotos.contains(uriString)) {
                    context.contentResolver.delete(Uri.parse(oldPhotos[i]), null, null)
                }
            } else if (newPhotos[i] != uriString) {
                // A new entry that is already in the old list is taken to be in the style folder,
                // so it is not copied again.
                if (!oldPhotos.contains(newPhotos[i])) {
                    currentAnimation.animationPhotos[i] = copyToStyleFolder(
                        context,
                        newPhotos[i],
                        stylePath,
                        pageIndex,
                        fileIndex
                    )
                }
                if (!newPhotos.contains(uriString)) {
                    context.contentResolver.delete(Uri.parse(oldPhotos[i]), null, null)
                }
            }
        }
        // Positions past the end of the old list have nothing to compare against, so each of their
        // photos is copied.
        if (oldPhotos.size < newPhotos.size) {
            for (i in oldPhotos.size until newPhotos.size) {
                currentAnimation.animationPhotos[i] = copyToStyleFolder(
                    context,
                    newPhotos[i],
                    stylePath,
                    pageIndex,
                    fileIndex
                )
            }
        }
    }
    return currentAnimation
}

fun animationPhotosDir(stylePath: String, pageIndex: Int, layerIndex: Int): String {
    return "$stylePath/$pageIndex/animation_photos_$layerIndex"
}

fun animationPhotoPath(
    stylePath: String,
    pageIndex: Int,
    layerIndex: Int,
    timestamp: Long,
    ext: String
): String {
    return "$stylePath/$pageIndex/animation_photos_$layerIndex/image_$timestamp.$ext"
}

/**
 * Files whose layerIndex changed are skipped. A photo animation that replaced another kind of
 * animation, or that has no old counterpart, has all its photos copied. The result of
 * updateAnimationPhotos is not used, because that function writes the copied URIs into the
 * animation in place.
 */
@Throws(FileNotFoundException::class)
fun updateStyleAnimations(
    context: Context,
    stylePath: String,
    previous: Style,
    current: Style
) {
    for (pageIndex in current.pages.indices) {
        val page = current.pages[pageIndex]
        val oldPage = previous.pages[pageIndex]
        for (fileIndex in page.files.indices) {
            page.files[fileIndex].resolveFileType()
            val file = page.files[fileIndex]
            if (fileIndex < oldPage.files.size) {
                val oldFile = oldPage.files[fileIndex]
                oldFile.resolveFileType()
                if (oldFile.layerIndex != file.layerIndex) {
                    continue
                }
                if (oldFile.type == FileType.MASKED_PHOTO && file.type == FileType.MASKED_PHOTO) {
                    val oldAnimation = oldFile.animation
                    val animation = file.animation
                    if (oldAnimation is PhotoAnimation && animation is PhotoAnimation) {
                        updateAnimationPhotos(
                            context,
                            stylePath,
                            pageIndex,
                            fileIndex,
                            oldAnimation,
                            animation
                        )
                    } else if (animation is PhotoAnimation) {
                        animation.animationPhotos.forEachIndexed { photoIndex, uriString ->
                            animation.animationPhotos[photoIndex] = copyToStyleFolder(
                                context,
                                uriString,
                                stylePath,
                                pageIndex,
                                fileIndex
                            )
                        }
                    }
                }
            } else if (file.type == FileType.MASKED_PHOTO && file.animation is PhotoAnimation) {
                val animation = file.animation as PhotoAnimation
                animation.animationPhotos.forEachIndexed { photoIndex, uriString ->
                    animation.animationPhotos[photoIndex] = copyToStyleFolder(
                        context,
                        uriString,
                        stylePath,
                        pageIndex,
                        fileIndex
                    )
                }
            }
        }
    }
}
