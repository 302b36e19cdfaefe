/*
 * Gallery entry of type FOLDER with no data of its own, so all instances compare equal.
 */
package app.posters.model

import com.ixlevia.posters.data.GalleryItemType

class FolderItem : GalleryItem(GalleryItemType.FOLDER)
