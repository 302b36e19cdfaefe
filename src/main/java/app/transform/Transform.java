/*
 * Maps a source size to an output size; implementations may throw.
 */
package app.transform;

import androidx.annotation.NonNull;

import com.otaliastudios.transcoder.common.Size;

public interface Transform {

    @NonNull
    Size transform(@NonNull Size src) throws Exception;
}
