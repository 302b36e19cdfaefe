/*
 * Carries an optional removal engine as a serializable parameter object. Equality and hash depend
 * on engine alone, so any two instances with a null engine are equal.
 */
package ai.selmevio.client.data

@kotlinx.serialization.Serializable
public class ImageObjectRemoveParams(public val engine: ImageObjectRemoveEngine? = null,) {

	override fun toString(): String = "ImageObjectRemoveParams(engine=$engine)"

	override fun hashCode(): Int = engine?.hashCode() ?: 0

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is ImageObjectRemoveParams) return false
		if (engine != other.engine) return false
		return true
	}
}
