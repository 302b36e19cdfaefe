package events

/** A finished download of a pack whose content type is named, such as "Fonts". */
class FontDownloadEvent(val packId: Int, val contentType: String?)
