/*
 * Matches only photo paths exactly equal to the path given at construction.
 */
package com.ixlevia.posters.ui.view

internal class PhotoRemovedPredicate(private val path: String) : (String) -> Boolean {
    override fun invoke(photoPath: String): Boolean = photoPath == path
}
