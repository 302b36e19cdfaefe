/*
 * Sorts gallery media newest first: compareValues gets its arguments swapped, so an item dated 9
 * comes before one dated 5.
 */
package com.ixlevia.posters.viewmodel

import app.posters.model.GalleryMedia as GalleryItemMedia

class ReverseComparator : Comparator<GalleryItemMedia> {
    override fun compare(f1: GalleryItemMedia, f2: GalleryItemMedia): Int {
        return compareValues(f2.date, f1.date)
    }
}
