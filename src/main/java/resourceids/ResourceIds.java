package resourceids;

import androidx.annotation.IdRes;

import com.ixlevia.posters.R;

/**
 * View ids from the R class exposed as named constants.
 */
public final class ResourceIds {
    @IdRes
    public static final int resourceIdFirst = R.id.file;

    @IdRes
    public static final int resourceIdSecond = R.id.mirror_image_btn;

    @IdRes
    public static final int resourceIdThird = R.id.reorder_btn;
}
