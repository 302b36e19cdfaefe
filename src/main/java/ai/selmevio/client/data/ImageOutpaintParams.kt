/*
 * Describes an outpaint request: an optional engine and four optional enlargement amounts, one per
 * side of the image. The object serializes with kotlinx.serialization and compares by value
 * through hand-written equals and hashCode over all five fields.
 */
package ai.selmevio.client.data

import kotlinx.serialization.Serializable

/**
 * Each enlarge property is written under a snake_case key such as enlarge_top, and any of them may
 * be left null.
 */
@Serializable
public class ImageOutpaintParams(
	public val engine: ImageOutpaintEngine? = null,
	@kotlinx.serialization.SerialName(value = "enlarge_top") public val enlargeTop: Int? = null,
	@kotlinx.serialization.SerialName(value = "enlarge_right") public val enlargeRight: Int? = null,
	@kotlinx.serialization.SerialName(value = "enlarge_bottom") public val enlargeBottom: Int? = null,
	@kotlinx.serialization.SerialName(value = "enlarge_left") public val enlargeLeft: Int? = null,
) {

	override fun toString(): String = "ImageOutpaintParams(engine=$engine, enlargeTop=$enlargeTop, enlargeRight=$enlargeRight, enlargeBottom=$enlargeBottom, enlargeLeft=$enlargeLeft)"

	override fun hashCode(): Int {
		// Starts from the engine hash, or 0 when engine is null. It then mixes in top, right,
		// bottom and left as result * 31 + hash, so swapping two side values usually changes the
		// result.
		var result = engine?.hashCode() ?: 0
		result = result * 31 + (enlargeTop?.hashCode() ?: 0)
		result = result * 31 + (enlargeRight?.hashCode() ?: 0)
		result = result * 31 + (enlargeBottom?.hashCode() ?: 0)
		result = result * 31 + (enlargeLeft?.hashCode() ?: 0)
		return result
	}

	/**
	 * Compares the same five fields in the same order as hashCode, which keeps the equals and
	 * hashCode contract.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is ImageOutpaintParams) return false
		if (engine != other.engine) return false
		if (enlargeTop != other.enlargeTop) return false
		if (enlargeRight != other.enlargeRight) return false
		if (enlargeBottom != other.enlargeBottom) return false
		if (enlargeLeft != other.enlargeLeft) return false
		return true
	}
}
