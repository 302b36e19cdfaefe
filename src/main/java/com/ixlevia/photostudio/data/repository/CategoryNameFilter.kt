/*
 * Predicate accepting a category when its lowercased name contains the settable query as given.
 */
package com.ixlevia.photostudio.data.repository

import com.ixlevia.photostudio.data.Category

private class CategoryNameFilter : (Category) -> Boolean {
    var query: String = ""

    override fun invoke(p0: Category): Boolean {
        return p0.name.lowercase().contains(query)
    }
}
