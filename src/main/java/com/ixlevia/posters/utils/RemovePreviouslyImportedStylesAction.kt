package com.ixlevia.posters.utils

import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.posters.data.AppPackage

/**
 * Action class for removing previously imported styles that match a specific marker
 */
class RemovePreviouslyImportedStylesAction(
    private val packs: Set<ContentItem<*>>, private val marker: String
) {
    
    /**
     * Deletes every pack whose path contains the marker anywhere, not only as a prefix.
     */
    suspend operator fun invoke() {
        // Find imported styles whose path matches the marker
        val previouslyImportedStyles = mutableListOf<ContentItem<*>>()
        
        for (pack in packs) {
            val packPath = pack.path
            if (packPath.contains(marker)) {
                previouslyImportedStyles.add(pack)
            }
        }
        
        // Delete the found imported styles
        for (importedStyle in previouslyImportedStyles) {
            StyleUninstaller.startAsync(importedStyle as AppPackage)
        }
    }
}
