/*
 * Re-exports three view ids from the generated R class as named public constants.
 */
package resourceids;

import androidx.annotation.IdRes;

import com.ixlevia.posters.R;

public final class ResourceIds {
    @IdRes
    public static final int fileId = R.id.file;

    @IdRes
    public static final int mirrorImageButtonId = R.id.mirror_image_btn;

    @IdRes
    public static final int reorderButtonId = R.id.reorder_btn;
}
