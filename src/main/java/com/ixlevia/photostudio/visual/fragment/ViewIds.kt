/*
 * Five view IDs from View.generateViewId, assigned once when these top-level properties
 * initialize.
 */
package com.ixlevia.photostudio.visual.fragment

import android.view.View

val viewIdOne = View.generateViewId()
val viewIdTwo = View.generateViewId()
val viewIdThree = View.generateViewId()
val viewIdFour = View.generateViewId()
val viewIdFive = View.generateViewId()
