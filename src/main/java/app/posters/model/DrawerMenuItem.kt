/*
 * Holds a drawer menu entry as three Ints. Equality and hash cover all three fields, and the hash
 * folds them as ((id*31)+title)*31+icon.
 */
package app.posters.model

data class DrawerMenuItem(
    val id: Int,
    val title: Int,
    val icon: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DrawerMenuItem) return false

        if (id != other.id) return false
        if (title != other.title) return false
        return icon == other.icon
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + title
        result = 31 * result + icon
        return result
    }
}
