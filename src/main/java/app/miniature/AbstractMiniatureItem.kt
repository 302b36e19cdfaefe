/*
 * Base for list items that wrap a Miniature, tying item identity and equality to that miniature
 * and leaving layout, view type and binding to subclasses.
 */
package app.miniature

import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.photostudio.data.Miniature
import com.mikepenz.fastadapter.items.AbstractItem

abstract class AbstractMiniatureItem<VH : RecyclerView.ViewHolder>(val miniature: Miniature) :
    AbstractItem<VH>() {

    /**
     * The id always comes from the miniature; the setter below ignores the value it is given.
     */
    override var identifier: Long get() {
        return miniature.getId().toLong()
    }

    set(identifier) {
        // ignore
    }

    /**
     * Equality needs the same concrete class, a passing super check and equal miniatures, so a
     * BasicMiniatureItem never equals a SizedMiniatureItem built from the same miniature.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as AbstractMiniatureItem<*>

        if (miniature != other.miniature) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + miniature.hashCode()
        return result
    }
}
