/*
 * Holds three row ids, each taken from IdCounter's nextId in declaration order when this file's
 * class initializes.
 */
@file:JvmName("FragmentConstants")

package com.ixlevia.photostudio.visual.fragment

import com.ixlevia.photostudio.utils.IdCounter

val firstViewRow = IdCounter.getInstance().nextId()
val secondViewRow = IdCounter.getInstance().nextId()
val thirdViewRow = IdCounter.getInstance().nextId()
