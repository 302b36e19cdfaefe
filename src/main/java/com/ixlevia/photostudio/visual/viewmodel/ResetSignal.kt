package com.ixlevia.photostudio.visual.viewmodel

/**
 * Signal posted by [SignalViewModel.postReset]
 */
object ResetSignal
