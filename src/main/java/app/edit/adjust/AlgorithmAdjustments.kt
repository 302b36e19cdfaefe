/*
 * Holds an algorithm id, its float attributes and a copyOriginal flag.
 */
package app.edit.adjust

class AlgorithmAdjustments(val algorithmId: Int, val algorithmAttrs: FloatArray, val copyOriginal: Boolean)
