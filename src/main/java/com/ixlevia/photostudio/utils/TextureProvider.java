package com.ixlevia.photostudio.utils;

/**
 * The texture set TextureRepository serves (StudioLib.Builder.setSettingsStore).
 */
public interface TextureProvider extends ContentPack {
}
