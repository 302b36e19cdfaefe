/*
 * Function adapter that passes each Integer position, with the PackManager it holds, to
 * PackUtils.resolvePack and returns the result.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.utils.packs.PackManager;

import java.util.function.Function;

public final class PackFunction implements Function<Integer, Object> {

    public final PackManager packs;

    public PackFunction(PackManager packs) {
        this.packs = packs;
    }

    @Override
    public final Object apply(Integer position) {
        return PackUtils.resolvePack(this.packs, position);
    }
}
