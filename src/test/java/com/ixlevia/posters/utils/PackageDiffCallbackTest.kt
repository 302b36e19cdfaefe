package com.ixlevia.posters.utils

import androidx.recyclerview.widget.DiffUtil
import com.ixlevia.photostudio.data.PSPackage
import org.junit.Assert.assertEquals
import org.junit.Test

class PackageDiffCallbackTest {
    /** A row whose pack is replaced by another pack, both not downloading, is not the same item. */
    @Test
    fun anotherPackInTheSameDownloadingStateIsAnotherItem() {
        val diff = DiffUtil.calculateDiff(PackageDiffCallback(listOf(PSPackage(1, "a", "a", 0)), listOf(PSPackage(2, "b", "b", 0))))
        assertEquals(DiffUtil.DiffResult.NO_POSITION, diff.convertOldPositionToNew(0))
    }
}
