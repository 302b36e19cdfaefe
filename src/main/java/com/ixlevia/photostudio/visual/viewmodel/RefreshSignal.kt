package com.ixlevia.photostudio.visual.viewmodel

/**
 * Signal posted by [SignalViewModel.postRefresh]
 */
object RefreshSignal
