/*
 * Gson-mapped category with an id, a name and a list of integer packs.
 */
package com.ixlevia.photostudio.data

import com.google.gson.annotations.SerializedName

class PackCategory(@field:SerializedName("id") val id: String,
                   @field:SerializedName("name") val name: String,
                   @field:SerializedName("packs") val packs: List<Int>)
