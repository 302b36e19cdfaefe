package model

/**
 * What a miniature's image is loaded from: the id of its item. Two models of the same class and id
 * load the same image.
 */
open class ImageModel(val id: Int) {
    override fun equals(other: Any?): Boolean =
        other != null && other.javaClass == javaClass && (other as ImageModel).id == id

    override fun hashCode(): Int = 31 * javaClass.hashCode() + id
}
