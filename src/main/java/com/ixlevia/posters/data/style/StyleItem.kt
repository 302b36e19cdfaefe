/*
 * Shared contract for parcelable, serializable style elements with a uuid, layer and page.
 */
package com.ixlevia.posters.data.style

import com.ixlevia.posters.utils.KParcelable
import java.io.Serializable
import java.util.UUID

interface StyleItem: KParcelable, Serializable {
    val isTouchable: Boolean

    var uuid: UUID

    var layerIndex: Int

    val pageIndex: Int
}
