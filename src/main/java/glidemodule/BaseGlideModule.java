package glidemodule;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.GlideModule;

/**
 * Base of the app's Glide modules. No annotation processor runs in this build, so there is no
 * generated AppGlideModule; Glide then reads modules from the manifest (ManifestParser): a module
 * is named there by a meta-data entry with the value "GlideModule", and has to be a GlideModule.
 * Glide's own options and registrations are kept; subclasses add theirs.
 */
public abstract class BaseGlideModule implements GlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    }
}
