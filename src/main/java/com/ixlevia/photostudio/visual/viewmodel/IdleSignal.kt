package com.ixlevia.photostudio.visual.viewmodel

/**
 * Initial signal, set again after every other signal
 */
object IdleSignal
