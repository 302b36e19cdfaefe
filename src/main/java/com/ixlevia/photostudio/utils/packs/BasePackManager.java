package com.ixlevia.photostudio.utils.packs;

/**
 * The base of the pack stores (PackManager).
 */
public abstract class BasePackManager {
}
