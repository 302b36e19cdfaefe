/*
 * Chooses at random between image and fill-color layer fills; each fill type's toString gives its
 * key, "image" or "fill".
 */
package com.ixlevia.posters.generation;

import androidx.annotation.NonNull;

import java.util.Random;

public class StyleLayerAttributesProvider {

    enum LayerFillType {
        IMAGE("image"),
        FILL_COLOR("fill");

        private final String type;

        LayerFillType(String type) {
            this.type = type;
        }

        @Override
        @NonNull
        public String toString() {
            return this.type;
        }
    }

    public static LayerFillType randomFillType() {
        // Each call makes a new time-seeded Random, so calls within the same millisecond return
        // the same type.
        if (new Random(System.currentTimeMillis()).nextBoolean()) {
            return LayerFillType.IMAGE;
        }
        return LayerFillType.FILL_COLOR;
    }
}
