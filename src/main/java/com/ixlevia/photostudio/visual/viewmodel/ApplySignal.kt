package com.ixlevia.photostudio.visual.viewmodel

/**
 * Signal posted by [SignalViewModel.postApply]
 */
object ApplySignal
