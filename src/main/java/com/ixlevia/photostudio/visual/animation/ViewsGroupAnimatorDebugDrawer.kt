package com.ixlevia.photostudio.visual.animation

/**
 * Lazy initializer of the debug drawer used by [ViewsGroupAnimator].
 */
internal val createDebugDrawer: () -> AnimatorDebug.DebugDrawer = { AnimatorDebug.DebugDrawer() }
