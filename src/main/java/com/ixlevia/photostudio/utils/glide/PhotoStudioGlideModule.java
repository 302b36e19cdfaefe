/*
 * Registers this app's loaders with Glide when it builds its registry. The base module registers
 * first. Then remote URL fetches are moved to an OkHttp loader, and each app model type is mapped
 * to Bitmap through a CachedBitmapLoaderFactory that is given a loader and a cache instance.
 * ImageCacheKey gets its own factory, and PhotoPath is mapped to an InputStream.
 */
package com.ixlevia.photostudio.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.ixlevia.photostudio.data.PhotoPath;

import com.bumptech.glide.load.model.GlideUrl;
import glidemodule.BaseGlideModule;
import app.image.loaders.BubbleBitmapLoader;
import app.image.loaders.GradientTextureBitmapLoader;
import app.image.loaders.ResourceBitmapLoader;
import app.image.loaders.StickerBitmapLoader;
import app.image.loaders.TemplateBitmapLoader;
import app.image.loaders.TextMaskBitmapLoader;
import app.image.loaders.TextPathBitmapLoader;
import app.image.loaders.TextureBitmapLoader;
import model.BubbleModel;
import model.CustomTextMaskModel;
import model.EditorTemplateModel;
import model.GradientTextureModel;
import model.ImageCacheKey;
import model.StickerModel;
import model.TextMaskModel;
import model.TextPathModel;
import model.TextureModel;
import app.imagecache.CustomTextMaskCache;
import app.imagecache.DefaultImageCache;
import app.imagecache.TexThumbnailCache;

import java.io.InputStream;

public class PhotoStudioGlideModule extends BaseGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // Runs the parent's registrations first, so the calls below are applied on top of them.
        super.registerComponents(context, glide, registry);

        // replace drops the loaders already registered for the GlideUrl to InputStream pair, so
        // remote URLs are fetched through OkHttp.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory());

        // append adds to any existing loaders for a pair rather than replacing them. Sticker and
        // texture loaders come from getInstance, while the others below are constructed here.
        // Textures use TexThumbnailCache instead of DefaultImageCache.
        registry.append(StickerModel.class, Bitmap.class, new CachedBitmapLoaderFactory<>(StickerBitmapLoader.getInstance(), DefaultImageCache.obtain()));
        registry.append(TextureModel.class, Bitmap.class, new CachedBitmapLoaderFactory<>(TextureBitmapLoader.getInstance(), TexThumbnailCache.obtain()));
        registry.append(GradientTextureModel.class, Bitmap.class, new CachedBitmapLoaderFactory<>(new GradientTextureBitmapLoader(), DefaultImageCache.obtain()));
        registry.append(TextPathModel.class, Bitmap.class, new CachedBitmapLoaderFactory<>(new TextPathBitmapLoader(), DefaultImageCache.obtain()));
        registry.append(TextMaskModel.class, Bitmap.class, new CachedBitmapLoaderFactory<>(new ResourceBitmapLoader(), DefaultImageCache.obtain()));
        registry.append(EditorTemplateModel.class, Bitmap.class, new CachedBitmapLoaderFactory<>(new TemplateBitmapLoader(), DefaultImageCache.obtain()));
        registry.append(BubbleModel.class, Bitmap.class, new CachedBitmapLoaderFactory<>(new BubbleBitmapLoader(), DefaultImageCache.obtain()));
        // Custom text masks are the only model here kept in CustomTextMaskCache.
        registry.append(CustomTextMaskModel.class, Bitmap.class, new CachedBitmapLoaderFactory<>(new TextMaskBitmapLoader(), CustomTextMaskCache.obtain()));
        registry.append(ImageCacheKey.class, Bitmap.class, new ModelBitmapLoaderFactory());

        // PhotoPath is turned into an InputStream rather than a Bitmap, leaving decoding to the
        // stream decoders Glide already has.
        registry.append(PhotoPath.class, InputStream.class, new PhotoPathStreamLoaderFactory());
    }
}
