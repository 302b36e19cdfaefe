/*
 * Predicate that is true when a keyword's text is null or empty.
 */
package com.ixlevia.photostudio.utils

import com.ixlevia.photostudio.utils.config.Keyword

private val KeywordTextEmpty = { keyword: Keyword ->
    keyword.text.isNullOrEmpty()
}
