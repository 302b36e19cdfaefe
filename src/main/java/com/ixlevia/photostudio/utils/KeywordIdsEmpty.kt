/*
 * Predicate that is true when a keyword's ids are null or empty.
 */
package com.ixlevia.photostudio.utils

import com.ixlevia.photostudio.utils.config.Keyword

private val KeywordIdsEmpty = { keyword: Keyword ->
    keyword.ids.isNullOrEmpty()
}
