package com.ixlevia.photostudio.net;

import com.ixlevia.photostudio.data.ContentItem;

public class UrlResolver {

    public String[] resolveUrls(ContentItem<?> item) {
        // Throwing null raises a NullPointerException, so every call ends with one.
        throw null;
    }

    /**
     * Frees what the resolver holds between screens; this one holds nothing.
     */
    public void release() {
    }
}
