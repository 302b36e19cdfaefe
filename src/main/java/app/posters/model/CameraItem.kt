/*
 * Gallery entry of type CAMERA with no data of its own, so all instances compare equal.
 */
package app.posters.model

import com.ixlevia.posters.data.GalleryItemType

class CameraItem : GalleryItem(GalleryItemType.CAMERA)
