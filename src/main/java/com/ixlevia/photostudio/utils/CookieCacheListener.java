/*
 * A font catalog listener that only holds the text cookie cache it was created with.
 */
package com.ixlevia.photostudio.utils;

public final class CookieCacheListener implements FontCatalog.FontCatalogListener {
    public final TextCookieCache cookieCache;

    public CookieCacheListener(TextCookieCache cookieCache) {
        this.cookieCache = cookieCache;
    }
}
