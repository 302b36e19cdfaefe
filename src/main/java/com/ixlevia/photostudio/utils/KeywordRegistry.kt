/*
 * Holds shared keyword lists; getKeywords returns the mutable list itself, not a copy.
 */
package com.ixlevia.photostudio.utils

import com.ixlevia.photostudio.utils.config.Keyword

object KeywordRegistry {
    private val keywords: MutableList<Keyword> = ArrayList()
    private val pendingKeywords: MutableList<Keyword> = ArrayList()

    fun getKeywords() = keywords
}
