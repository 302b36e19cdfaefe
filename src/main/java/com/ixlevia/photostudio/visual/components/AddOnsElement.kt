package com.ixlevia.photostudio.visual.components

/** The pack dialog's name for a pack tile. */
typealias AddOnsElement = PackElement
