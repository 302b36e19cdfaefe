/*
 * Holds a keyword name with its linked pack numbers and synonyms; any field may be null.
 */
package com.ixlevia.photostudio.utils.config

import androidx.annotation.Keep

data class Keyword(@Keep val name: String?, @Keep val packs: List<Int>?, @Keep val synonyms: List<String>?)
