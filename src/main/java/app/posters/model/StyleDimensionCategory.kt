package app.posters.model

/**
 * Equality compares the dimension lists element by element, so it also depends on each dimension's
 * lastTimeUsed.
 */
class StyleDimensionCategory(val name: StyleDimensionCategoryName, val dimensions: MutableList<StyleDimension>) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StyleDimensionCategory) return false

        if (name != other.name) return false
        if (dimensions != other.dimensions) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + dimensions.hashCode()
        return result
    }

    override fun toString(): String {
        return "StyleDimensionCategory(name=$name, dimension=$dimensions)"
    }

    companion object
}
