package com.ixlevia.posters.utils

/**
 * The pack labels App prepares at start. The labels are read on demand from
 * app.packlabel.PackNames, so there is nothing to prepare ahead.
 */
object PackLabelProvider {
    @JvmStatic
    fun initialize() {
    }
}
