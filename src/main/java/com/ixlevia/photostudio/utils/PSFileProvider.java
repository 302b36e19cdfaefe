package com.ixlevia.photostudio.utils;

import androidx.core.content.FileProvider;

/**
 * The app's file provider: shares its files (fonts, textures, photos) with other apps through
 * content URIs under the authority StudioLib.getBuildNumber() gives.
 */
public class PSFileProvider extends FileProvider {
}
