package com.ixlevia.photostudio.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.ixlevia.photostudio.data.PhotoPath;

import glidemodel.UrlModel;
import glidemodule.BaseGlideModule;
import app.image.loaders.BubbleBitmapLoader;
import app.image.loaders.GradientTextureBitmapLoader;
import app.image.loaders.ResourceBitmapLoader;
import app.image.loaders.StickerBitmapLoader;
import app.image.loaders.TemplateBitmapLoader;
import app.image.loaders.TextMaskBitmapLoader;
import app.image.loaders.TextPathBitmapLoader;
import app.image.loaders.TextureBitmapLoader;
import imagemodels.BubbleModel;
import imagemodels.CustomTextMaskModel;
import imagemodels.EditorTemplateModel;
import imagemodels.GradientTextureModel;
import imagemodels.ImageCacheKey;
import imagemodels.StickerModel;
import imagemodels.TextMaskModel;
import imagemodels.TextPathModel;
import imagemodels.TextureModel;
import app.imagecache.CustomTextMaskCache;
import app.imagecache.DefaultImageCache;
import app.imagecache.TexThumbnailCache;

import java.io.InputStream;

/**
 * Registers the app's model loaders on top of those set up by BaseGlideModule.
 */
public class PhotoStudioGlideModule extends BaseGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // The base module's registrations run first, before any of the app's own models are added.
        super.registerComponents(context, glide, registry);

        // Images addressed by UrlModel are fetched through OkHttp and passed on as an InputStream.
        registry.r(UrlModel.class, InputStream.class, new OkHttpUrlLoader.Factory());

        // Each model type is paired with a loader and the cache its bitmaps go to. Sticker and
        // texture loaders come from getSharedInstance(); the others are new instances.
        registry.b(StickerModel.class, Bitmap.class, new CachedBitmapLoaderFactory<>(StickerBitmapLoader.getSharedInstance(), DefaultImageCache.obtain()));
        // Texture bitmaps go to TexThumbnailCache, not the default cache.
        registry.b(TextureModel.class, Bitmap.class, new CachedBitmapLoaderFactory<>(TextureBitmapLoader.getSharedInstance(), TexThumbnailCache.obtain()));
        registry.b(GradientTextureModel.class, Bitmap.class, new CachedBitmapLoaderFactory<>(new GradientTextureBitmapLoader(), DefaultImageCache.obtain()));
        registry.b(TextPathModel.class, Bitmap.class, new CachedBitmapLoaderFactory<>(new TextPathBitmapLoader(), DefaultImageCache.obtain()));
        registry.b(TextMaskModel.class, Bitmap.class, new CachedBitmapLoaderFactory<>(new ResourceBitmapLoader(), DefaultImageCache.obtain()));
        registry.b(EditorTemplateModel.class, Bitmap.class, new CachedBitmapLoaderFactory<>(new TemplateBitmapLoader(), DefaultImageCache.obtain()));
        registry.b(BubbleModel.class, Bitmap.class, new CachedBitmapLoaderFactory<>(new BubbleBitmapLoader(), DefaultImageCache.obtain()));
        // Custom text masks use their own cache, CustomTextMaskCache.
        registry.b(CustomTextMaskModel.class, Bitmap.class, new CachedBitmapLoaderFactory<>(new TextMaskBitmapLoader(), CustomTextMaskCache.obtain()));
        // ImageCacheKey gets a factory built with no loader or cache argument.
        registry.b(ImageCacheKey.class, Bitmap.class, new ModelBitmapLoaderFactory());

        registry.b(PhotoPath.class, InputStream.class, new PhotoPathStreamLoaderFactory());
    }
}
