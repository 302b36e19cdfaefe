/*
 * Glide module that adds one loader registration: IdentifiedItem models are decoded to Bitmap
 * through a CachedBitmapLoaderFactory built on the BitmapLoader singleton and the default image
 * cache.
 */
package com.ixlevia.posters.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.ixlevia.photostudio.utils.glide.CachedBitmapLoaderFactory;

import glidemodule.BaseGlideModule;

import app.imagecache.DefaultImageCache;

import items.IdentifiedItem;

import loader.BitmapLoader;

public class MyGlideModule extends BaseGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // The base module's registrations are applied first, and the IdentifiedItem entry is then
        // added through registry.b.
        super.registerComponents(context, glide, registry);
        registry.b(IdentifiedItem.class, Bitmap.class, new CachedBitmapLoaderFactory<>(BitmapLoader.getInstance(), DefaultImageCache.obtain()));
    }
}
