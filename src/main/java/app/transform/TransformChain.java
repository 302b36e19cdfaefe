/*
 * Composes transforms by feeding each one's output size into the next, in the order they were
 * added.
 */
package app.transform;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import com.otaliastudios.transcoder.common.Size;

public class TransformChain implements Transform {
    private final List<Transform> transforms = new ArrayList<>();

    @NonNull
    @Override
    public Size transform(@NonNull Size src) throws Exception {
        // With no transforms added, the source size comes back unchanged; an exception from any
        // step propagates and ends the chain.
        Size result = src;

        for (Transform transform : transforms) {
            result = transform.transform(result);
        }

        return result;
    }

    public void addTransform (@NonNull Transform transform) {
        transforms.add(transform);
    }
}
