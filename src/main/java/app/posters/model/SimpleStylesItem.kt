/*
 * Gallery entry of type SIMPLE_STYLES with no data of its own, so all instances compare equal.
 */
package app.posters.model

import com.ixlevia.posters.data.GalleryItemType

class SimpleStylesItem : GalleryItem(GalleryItemType.SIMPLE_STYLES)
