/*
 * Gallery entry of type SETTINGS with no data of its own, so all instances compare equal.
 */
package app.posters.model

import com.ixlevia.posters.data.GalleryItemType

class SettingsItem : GalleryItem(GalleryItemType.SETTINGS)
