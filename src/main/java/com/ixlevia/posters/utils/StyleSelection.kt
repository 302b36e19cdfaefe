/*
 * Holds a pending choice of color, gradient, simple style or texture and writes it to remote
 * config. The four select methods are mutually exclusive: each sets its own field and resets the
 * other three to the -1 marker. persist then stores color, texture and parent style, and prunes
 * the downloaded texture folder so that only the selected remote texture's file remains.
 */
package com.ixlevia.posters.utils

import android.graphics.Color
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.TextureRepository
import app.context.StudioLib
import java.io.File

class StyleSelection {

    private val unset = -1

    private var color = unset
    private var textureId = unset
    private var simpleStyleId = unset
    private var gradientId = unset

    fun selectColor(color: Int) {
        simpleStyleId = unset
        gradientId = unset
        textureId = unset
        this.color = color
    }

    fun selectGradient(gradientId: Int) {
        simpleStyleId = unset
        textureId = unset
        color = unset
        this.gradientId = gradientId
    }

    fun selectSimpleStyle(simpleStyleId: Int) {
        gradientId = unset
        textureId = unset
        color = unset
        this.simpleStyleId = simpleStyleId
    }

    fun selectTexture(textureId: Int) {
        simpleStyleId = unset
        gradientId = unset
        color = unset
        this.textureId = textureId
    }

    // Stores the selection and removes downloaded textures that are no longer selected
    fun persist() {
        // Stores the selected color, or the fixed default when none is selected, and returns before
        // the texture and parent-style keys are written or any texture file is removed.
        if (textureId == unset && simpleStyleId == unset && gradientId == unset) {
            if (color == unset) color = Color.parseColor("#dfdfdf")
            StudioLib.getRemoteConfig().setString("NEW_STYLE_COLOR", color.toString())
            return
        }
        // Every select call other than selectColor resets color, so reaching this point means
        // color is unset and the default is stored.
        if (color == unset) {
            color = Color.parseColor("#dfdfdf")
            StudioLib.getRemoteConfig().setString("NEW_STYLE_COLOR", color.toString())
        } else {
            StudioLib.getRemoteConfig().setString("NEW_STYLE_COLOR", color.toString())
        }
        // A gradient selection stores both texture and parent style as -1.
        StudioLib.getRemoteConfig().setInt("NEW_STYLE_TEXTURE", textureId)
        StudioLib.getRemoteConfig().setInt("NEW_STYLE_PARENT_STYLE", simpleStyleId)
        // With no remote texture selected, the whole texture folder is emptied.
        if (textureId == unset || !TextureRepository.isRemoteId(textureId)) {
            FileIOTools.removeFolderContent(TextureRepository.getPixabayDirectory(StudioLib.getAppContext()))
            return
        }
        // Path of the one file to keep, built from the remote texture id plus .jpg; every other
        // file in the folder is removed by comparing absolute paths.
        val fileName = TextureRepository.getPixabayDirectory(StudioLib.getAppContext()) + "/" + TextureRepository.fromRemoteTextureId(textureId) + ".jpg"

        File(TextureRepository.getPixabayDirectory(StudioLib.getAppContext())).listFiles()
            ?.filter { it.absolutePath != fileName }
            ?.forEach { FileIOTools.removeFile(StudioLib.getAppContext(), it.absolutePath) }
    }
}
