package app.listeners

import com.ixlevia.photostudio.data.ListItem

/**
 * Told which entry of a packs list was tapped (a pack, a banner, a title...); the host opens,
 * downloads or offers the pack for sale.
 */
interface BillingListener {
    fun onClick(item: ListItem)
}
