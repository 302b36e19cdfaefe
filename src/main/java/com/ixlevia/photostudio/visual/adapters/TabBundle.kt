/*
 * Holds a tab's id, label and fragment arguments; AddOnsPagerAdapter picks fragments by uniqueId.
 */
package com.ixlevia.photostudio.visual.adapters

import android.os.Bundle

data class TabBundle(
    val uniqueId: Int,
    val tabText: String,
    val bundle: Bundle
)
