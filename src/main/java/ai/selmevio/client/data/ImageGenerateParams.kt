/*
 * Holds the parameters of one image generation request as a kotlinx-serializable object. Only
 * prompt is required; every other field defaults to null. Equality, hashing and toString are
 * written by hand over the same six fields, so instances compare by value.
 */
package ai.selmevio.client.data

import kotlinx.serialization.Serializable

/**
 * The serializer writes negativePrompt under the JSON key negative_prompt; the other fields keep
 * their property names.
 */
@Serializable
public class ImageGenerateParams(
	public val engine: ImageGenerationEngine? = null,
	public val prompt: String,
	@kotlinx.serialization.SerialName(value = "negative_prompt") public val negativePrompt: String? = null,
	public val width: Int? = null,
	public val height: Int? = null,
	public val seed: Int? = null,
) {

	override fun toString(): String = "ImageGenerateParams(engine=$engine, prompt=$prompt, negativePrompt=$negativePrompt, width=$width, height=$height, seed=$seed)"

	override fun hashCode(): Int {
		// Folds each field in order as result * 31 + its hash, with null counting as 0, and lets
		// Int overflow wrap.
		var result = engine?.hashCode() ?: 0
		result = result * 31 + prompt.hashCode()
		result = result * 31 + (negativePrompt?.hashCode() ?: 0)
		result = result * 31 + (width?.hashCode() ?: 0)
		result = result * 31 + (height?.hashCode() ?: 0)
		result = result * 31 + (seed?.hashCode() ?: 0)
		return result
	}

	/**
	 * Checks the same six fields that hashCode uses, so equal instances always share a hash code.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is ImageGenerateParams) return false
		if (engine != other.engine) return false
		if (prompt != other.prompt) return false
		if (negativePrompt != other.negativePrompt) return false
		if (width != other.width) return false
		if (height != other.height) return false
		if (seed != other.seed) return false
		return true
	}
}
