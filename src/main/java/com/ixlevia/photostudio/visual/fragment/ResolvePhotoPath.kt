package com.ixlevia.photostudio.visual.fragment

import android.net.Uri
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.TextureRepository

/**
 * Resolves the picture picked for the fill to a [PhotoPath] through
 * [TextureRepository.getPhotoPathForUri], using the fragment's context.
 */
internal suspend fun TextFillOptionsFragment.resolvePhotoPath(uri: Uri): PhotoPath =
    TextureRepository.getPhotoPathForUri(requireContext(), uri)
