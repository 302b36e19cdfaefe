/*
 * Detects which stored rectangle a moving selected rectangle should snap to, and reports changes
 * through a listener. Callers fill rects with the other elements' bounds, then call
 * updateAttachment on each move with the current bounds and move direction. It asks
 * findClosestAlignment for the nearest edge pairing with every element, prefers elements lying in
 * the move direction, and keeps the overall nearest. The result is stored in selectedId and
 * alignType, which together make isAttached true. onAttached and onDetached fire only when that
 * stored pairing changes, and reset clears it without notifying.
 */
package com.ixlevia.posters.utils

import android.graphics.RectF
import kotlin.math.abs

class AttachingDetector(private val attachingDistance: Float = 60f) {
	/**
	 * Bounds of the other elements, keyed by element id; every key is visited on each
	 * updateAttachment call, and an empty map makes that call do nothing, not even detach.
	 */
	val rects = hashMapOf<Int, RectF>()
	/**
	 * Scratch table of the eight edge-to-edge gaps, overwritten for one element at a time by
	 * findClosestAlignment, so between calls it holds only the last element's values.
	 */
	private val alignDistances = hashMapOf(
		AlignType.TOP_TO_TOP to 0F,
		AlignType.TOP_TO_BOTTOM to 0F,
		AlignType.RIGHT_TO_RIGHT to 0F,
		AlignType.RIGHT_TO_LEFT to 0F,
		AlignType.BOTTOM_TO_BOTTOM to 0F,
		AlignType.BOTTOM_TO_TOP to 0F,
		AlignType.LEFT_TO_LEFT to 0F,
		AlignType.LEFT_TO_RIGHT to 0F,
	)
	/**
	 * Measures the eight edge gaps between the selected rect and one element, decides whether the
	 * element is near enough to snap to, and returns its id with its smallest relevant gap.
	 * elementId must be a key of rects, as it is when the loop over rects.keys calls this.
	 */
	private fun findClosestAlignment(
		selectedRect: RectF,
		elementId: Int,
		isAttached: Boolean,
		attachDirection: AttachDirection
	): Triple<Int, AlignType, Float>? {
		val closeToElement = rects[elementId]!!

		alignDistances[AlignType.TOP_TO_TOP] = abs(selectedRect.top - closeToElement.top)
		// A pairing counts as near when its gap is at most attachingDistance, 60 by default; the
		// elvis fallback is never taken because the key was just written.
		val topXAttached = (alignDistances[AlignType.TOP_TO_TOP] ?: 0F) <= attachingDistance

		alignDistances[AlignType.TOP_TO_BOTTOM] = abs(selectedRect.top - closeToElement.bottom)
		val topBottomAttached = (alignDistances[AlignType.TOP_TO_BOTTOM] ?: 0F) <= attachingDistance

		alignDistances[AlignType.RIGHT_TO_RIGHT] = abs(selectedRect.right - closeToElement.right)
		val rightRightAttached = (alignDistances[AlignType.RIGHT_TO_RIGHT] ?: 0F) <= attachingDistance

		alignDistances[AlignType.RIGHT_TO_LEFT] = abs(selectedRect.right - closeToElement.left)
		val rightLeftAttached = (alignDistances[AlignType.RIGHT_TO_LEFT] ?: 0F) <= attachingDistance

		alignDistances[AlignType.BOTTOM_TO_BOTTOM] = abs(selectedRect.bottom - closeToElement.bottom)
		val bottomBottomAttached = (alignDistances[AlignType.BOTTOM_TO_BOTTOM] ?: 0F) <= attachingDistance

		alignDistances[AlignType.BOTTOM_TO_TOP] = abs(selectedRect.bottom - closeToElement.top)
		val bottomTopAttached = (alignDistances[AlignType.BOTTOM_TO_TOP] ?: 0F) <= attachingDistance

		alignDistances[AlignType.LEFT_TO_LEFT] = abs(selectedRect.left - closeToElement.left)
		val leftLeftAttached = (alignDistances[AlignType.LEFT_TO_LEFT] ?: 0F) <= attachingDistance

		alignDistances[AlignType.LEFT_TO_RIGHT] = abs(selectedRect.left - closeToElement.right)
		val leftRightAttached = (alignDistances[AlignType.LEFT_TO_RIGHT] ?: 0F) <= attachingDistance

		// Top and bottom pairings form one flag per axis, and left and right pairings form the
		// other.
		val topBottomAttach = topXAttached || topBottomAttached || bottomBottomAttached || bottomTopAttached
		val leftRightAttach = rightRightAttached || rightLeftAttached || leftLeftAttached || leftRightAttached

		// Sum of both half widths plus a margin of twice attachingDistance; two 100-wide rects
		// with the default 60 give 50 + 50 + 120 = 220.
		val halfWidth = selectedRect.width() / 2F + closeToElement.width() / 2F + 2 * attachingDistance
		val halfHeight = selectedRect.height() / 2F + closeToElement.height() / 2F + 2 * attachingDistance

		// The element qualifies if both axes have a near pair, or one axis does and the centers
		// along the other axis are within the limit above; tops lined up but centers 500 apart
		// sideways is rejected.
		if (!(leftRightAttach && topBottomAttach
					|| (topBottomAttach && abs(selectedRect.centerX() - closeToElement.centerX()) <= halfWidth)
					|| (leftRightAttach && abs(selectedRect.centerY() - closeToElement.centerY()) <= halfHeight))) {
			return null
		}

		// On the move axis, a near pair on that axis limits the choice to its four pairings,
		// otherwise all eight compete. Selected (0,0,100,100) and element (150,0,250,100) moving
		// RIGHT give RIGHT_TO_RIGHT 150, RIGHT_TO_LEFT 50, LEFT_TO_LEFT 150 and LEFT_TO_RIGHT 250,
		// so RIGHT_TO_LEFT wins.
		val resultAlignMap = when (attachDirection) {
			AttachDirection.LEFT, AttachDirection.RIGHT -> {
				if (leftRightAttach) {
					alignDistances.filterKeys {
						(it == AlignType.LEFT_TO_LEFT || it == AlignType.LEFT_TO_RIGHT || it == AlignType.RIGHT_TO_RIGHT || it == AlignType.RIGHT_TO_LEFT)
					}
				} else {
					alignDistances
				}
			}
			AttachDirection.TOP, AttachDirection.BOTTOM -> {
				if (topBottomAttach) {
					alignDistances.filterKeys {
						(it == AlignType.TOP_TO_TOP || it == AlignType.TOP_TO_BOTTOM || it == AlignType.BOTTOM_TO_BOTTOM || it == AlignType.BOTTOM_TO_TOP)
					}
				} else {
					alignDistances
				}
			}
		}

		// Linear scan for the smallest gap; with the strict comparison the first entry seen keeps
		// a tie.
		var minValue: Map.Entry<AlignType, Float>? = null
		for (entry in resultAlignMap) {
			if (minValue == null || minValue.value.compareTo(entry.value) > 0) {
				minValue = entry
			}
		}

		return if (minValue != null)
			Triple(elementId, minValue.key, minValue.value)
		else
			null
	}

	/**
	 * Clears the stored pairing without calling the listener; callers report onDetached themselves
	 * before calling it.
	 */
	fun reset(){
		selectedId = null
		alignType = null
	}

	fun updateAttachment(selectedRect: RectF, attachDirection: AttachDirection) {
		if (rects.isNotEmpty()) {

			val closestAlignments = mutableListOf<Triple<Int, AlignType, Float>>()
			for (elementId in rects.keys) {
				findClosestAlignment(selectedRect, elementId, false, attachDirection)
					?.let { closestAlignments.add(it) }
			}

			val alignmentsWithDirection = mutableListOf<Triple<Int, AlignType, Float>>()
			closestAlignments.forEach { triple ->
				val closeTo = rects[triple.first]!!
				// With left ≤ right in both rects, this is false only when the element starts at
				// or past the selected rect's right edge, so moving LEFT drops elements lying
				// wholly to the right; the next three flags likewise drop elements wholly to the
				// left, below and above.
				val leftInDirection = selectedRect.left > closeTo.left || selectedRect.left > closeTo.right || selectedRect.right > closeTo.left || selectedRect.right > closeTo.right
				val rightInDirection = selectedRect.left < closeTo.left || selectedRect.left < closeTo.right || selectedRect.right < closeTo.left || selectedRect.right < closeTo.right
				val topInDirection = selectedRect.top > closeTo.top || selectedRect.top > closeTo.bottom || selectedRect.bottom > closeTo.top || selectedRect.bottom > closeTo.bottom
				val bottomInDirection = selectedRect.top < closeTo.top || selectedRect.top < closeTo.bottom || selectedRect.bottom < closeTo.top || selectedRect.bottom < closeTo.bottom
				when (attachDirection) {
					AttachDirection.LEFT -> if (leftInDirection) alignmentsWithDirection.add(triple)
					AttachDirection.RIGHT -> if (rightInDirection) alignmentsWithDirection.add(triple)
					AttachDirection.TOP -> if (topInDirection) alignmentsWithDirection.add(triple)
					AttachDirection.BOTTOM -> if (bottomInDirection) alignmentsWithDirection.add(triple)
				}

			}

			// If no candidate lies in the move direction, the nearest element in any direction is
			// used instead.
			val closestAlignmentsWithoutSelected = if (alignmentsWithDirection.isNotEmpty()) alignmentsWithDirection else closestAlignments
			// Ties go to the first triple, whose order follows the iteration order of rects.
			val minValue = closestAlignmentsWithoutSelected.minByOrNull { it.third }
			if (minValue != null) {
				if (!isAttached) {
					selectedId = minValue.first
					alignType = minValue.second
					listener?.onAttached(minValue.first, minValue.second)
				} else if (selectedId != minValue.first || minValue.second != alignType) {
					selectedId?.let { listener?.onDetached(it) }
					reset()
					selectedId = minValue.first
					alignType = minValue.second
					listener?.onAttached(minValue.first, minValue.second)
				}
			} else {
				// No element is near enough, so an existing attachment is reported as detached and
				// cleared.
				selectedId?.let {
					listener?.onDetached(it)
					reset()
				}
			}
		}
	}

	interface AttachListener {
		fun onAttached(elementId: Int, alignType: AlignType)
		fun onDetached(elementId: Int)
	}

	enum class AttachDirection {
		LEFT, TOP, RIGHT, BOTTOM
	}

	var listener: AttachListener? = null

	val isAttached: Boolean
		get() = selectedId != null && alignType != null

	var selectedId: Int? = null

	var alignType: AlignType? = null

	companion object
}
