/*
 * A Clipart built from several file names, whose bitmap flag is set once in the constructor.
 */
package com.ixlevia.photostudio.data

class MultiClipart(
    id: Int,
    packId: Int,
    path: String,
    fileNames: Array<String>
) : Clipart(id, path, packId) {

    val fileNames: Array<String> = fileNames

    init {
        var has = false
        for (file in fileNames) {
            // This is a substring test, so a name containing png, jpg or jpeg anywhere, e.g.
            // "a.png", marks the whole set. An empty array leaves bitmap false.
            if (file.contains("png") || file.contains("jpg") ||
                file.contains("jpeg")) {
                has = true
                break
            }
        }
        bitmap = has
    }

    override fun setFileName(path: String?) {
        this.fileName = path
    }
}
