/*
 * A value record for a stored gradient. Its id is nullable, and equality compares all six fields.
 */
package gradient2

data class GradientEntity(
        val id: Long?,
        val angle: Int,
        val colors: String,
        val widthDivider: Int,
        val heightDivider: Int,
        val tileMode: Int
)
