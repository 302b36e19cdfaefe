/*
 * Carries a numeric action code and the affected gradient id.
 */
package com.ixlevia.photostudio.visual.components.gradient

data class GradientDialogResult(val action: Int, val gradientId: Int)
