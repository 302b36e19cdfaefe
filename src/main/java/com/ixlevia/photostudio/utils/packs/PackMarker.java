package com.ixlevia.photostudio.utils.packs;

/**
 * Has no fields or methods; instances carry no state.
 */
public class PackMarker {
}
