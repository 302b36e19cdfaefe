/*
 * Returns one CDN base address, mapped through ContentUrls.resolve, for every pack whatever its
 * content.
 */
package com.ixlevia.posters.net

import app.context.ContentUrls
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.net.UrlResolver

class PosterCdnUrls : UrlResolver() {
    override fun resolveUrls(pack: ContentItem<*>): Array<String> = arrayOf(ContentUrls.resolve("https://cdn.content.example/"))
}
