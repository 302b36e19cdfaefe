/*
 * Groups a list of StyleDimension under a category name. Equality compares the name and the list
 * element by element, so order and each item's lastTimeUsed matter. The empty companion lets other
 * code declare extensions on StyleDimensionCategory.Companion.
 */
package app.posters.model

class StyleDimensionCategory(val name: StyleDimensionCategoryName, val dimension: List<StyleDimension>) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StyleDimensionCategory) return false

        if (name != other.name) return false
        if (dimension != other.dimension) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + dimension.hashCode()
        return result
    }

    override fun toString(): String {
        return "StyleDimensionCategory(name=$name, dimension=$dimension)"
    }

    companion object
}
