/*
 * Splits the descriptor's fileNames into layers. In mode 1 it groups names by the text before the
 * first underscore; in any other mode it cuts them into consecutive chunks of step names. Layer
 * compares and hashes its array by content, so layers with equal file lists count as equal.
 */
package com.ixlevia.photostudio.utils.packs

class StickerPackageDescriptor : PackDescriptor() {
    @JvmField
    var step: Int = 1

    @JvmField
    var mode: Int = 0

    fun buildLayers(): MutableList<Layer> {
        val list = mutableListOf<Layer>()
        val names = fileNames
        if (names.isNullOrEmpty()) {
            return list
        }
        if (mode == 1) {
            // create layers by prefix
            val map = LinkedHashMap<String, MutableList<String>>()

            names.forEach { fileName ->
                val prefix = fileName.split("_").firstOrNull() ?: fileName
                // LinkedHashMap keeps groups in the order each prefix first appears, so a_1, b_1,
                // a_2 gives layers [a_1, a_2] and [b_1].
                val files = map.getOrPut(prefix) { mutableListOf() }
                files.add(fileName)
            }

            map.values.forEach {
                list.add(Layer(it.toTypedArray()))
            }
        } else {
            // create layers with step
            val step = step
            // Zero or negative steps are rejected with IllegalArgumentException before the stepped
            // range is built.
            require(step > 0) { "Step must be positive, was: $step." }
            for (i in names.indices step step) {
                // When the name count is not a multiple of step, the last layer holds the remaining
                // names. For example, 6 names with step 2 give 3 layers.
                val layerFiles = names.copyOfRange(i, minOf(i + step, names.size))
                list.add(Layer(layerFiles))
            }
        }
        return list
    }

    data class Layer(val fileNames: Array<String>) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Layer) return false

            if (!fileNames.contentEquals(other.fileNames)) return false

            return true
        }

        override fun hashCode(): Int {
            return fileNames.contentHashCode()
        }
    }
}
