package com.ixlevia.photostudio.utils;

/**
 * Held by StudioLib (getLocaleStore) for the locale-dependent content of the packs.
 */
public class LocaleStore {
}
