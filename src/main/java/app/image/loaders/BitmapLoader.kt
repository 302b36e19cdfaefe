package app.image.loaders

import android.graphics.Bitmap
import model.ImageModel

/**
 * Common interface for all the loader classes.
 * They create a bitmap for the given model.
 */
interface BitmapLoader<Model : ImageModel> {
    /**
     * Null means no bitmap could be produced for the model.
     */
    fun load(model: Model): Bitmap?
}
