/*
 * Implements TextureProvider with no available or listed items, treating pack ids 235 through 281
 * as free. Its title is a drawable name pattern whose %1$s a caller fills in.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Provides built-in textures.
 */
public class DefaultTextureProvider implements TextureProvider {
	@Override
	public boolean isAvailable(int packId) {
		return false;
	}

	@Override
	public boolean isFree(int packId) {
		// The range is inclusive at both ends, covering 47 ids.
		return 235 <= packId && packId <= 281;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public int getItemIdAt(int position) {
		return 0;
	}

	@Override
	public int[] getItemIds() {
		return new int[] { 0 };
	}

	@NonNull
    @Override
	public String getTitle(@NonNull Context context) {
		return context.getPackageName() + ":drawable/tex%1$s";
	}
}
