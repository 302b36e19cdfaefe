/*
 * Effects pack descriptor whose buildType is read from the effects tag's buildType attribute.
 */
package com.ixlevia.photostudio.utils.packs;

public class EffectsPackDescriptor extends PackDescriptor {
    public int buildType = 0;
}
