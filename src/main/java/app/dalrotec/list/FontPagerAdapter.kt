/*
 * Serves one FontViewPagerFragment page per FontFragmentData entry, and pages are matched by
 * category. setData replaces the list and dispatches a DiffUtil result, which sends
 * PAYLOAD_CHANGED to each page that is kept. The notify methods send other payloads across the
 * pages. onBindViewHolder turns each payload into a direct call on the page's existing fragment
 * instead of rebinding it.
 */
package app.dalrotec.list

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.visual.fragment.fonts.FontViewPagerFragment
import pager.FragmentPageAdapter
import pager.FragmentPageViewHolder

class FontPagerAdapter(
    private val fragment: Fragment,
    val fontFragmentsData: MutableList<FontFragmentData>
) : FragmentPageAdapter(fragment) {

    override fun getItemCount(): Int = fontFragmentsData.size

    override fun createFragment(position: Int): Fragment {
        return FontViewPagerFragment().apply {
            arguments = FontViewPagerFragment.buildArguments(
                fontFragmentsData[position].category
            )
        }
    }

    fun setData(data: List<FontFragmentData>) {
        // The diff is computed before the list is cleared, because the callback's old list is
        // fontFragmentsData itself. Dispatching comes after the swap, so getItemCount already
        // reports the new size.
        val diffResult = DiffUtil.calculateDiff(FontDiffCallback(fontFragmentsData, data))
        fontFragmentsData.clear()
        fontFragmentsData.addAll(data)
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Returns true when the sizes differ or any category differs at the same index. Titles are
     * ignored, so [A/x, B/y] against [C/x, D/y] counts as unchanged.
     */
    fun hasDataChanged(data: List<FontFragmentData>): Boolean {
        var isSame = false
        if (fontFragmentsData.size == data.size) {
            isSame = true
            data.forEachIndexed { index, item ->
                if (fontFragmentsData[index].category != item.category) {
                    isSame = false
                }
            }
        }
        return !isSame
    }

    fun notifyNewComponentSelected() {
        notifyItemRangeChanged(0, fontFragmentsData.size, PAYLOAD_NEW_COMPONENT)
    }

    fun notifyFontUpdated(font: CustomFont) {
        notifyItemRangeChanged(0, fontFragmentsData.size, font)
    }

    fun notifyMyFontAdded() {
        notifyItemRangeChanged(0, fontFragmentsData.size, PAYLOAD_MY_FONT)
    }

    fun notifyNewAddonAdded(packId: Int) {
        // Only position 0 is notified; for example, packId 42 gives the payload
        // "PAYLOAD_NEW_ADDON42".
        notifyItemRangeChanged(0, 1, PAYLOAD_NEW_ADDON + packId)
    }

    override fun onBindViewHolder(holder: FragmentPageViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty()) {
            // The page fragment is looked up by the tag "f" plus the holder's item id. If it is
            // missing or of another type, the payloads go to the default bind.
            val fragmentTag = "f${holder.itemId}"
            val fontFragment = fragment.childFragmentManager.findFragmentByTag(fragmentTag)
            if (fontFragment is FontViewPagerFragment) {
                payloads.forEach { payload ->
                    when (payload) {
                        is CustomFont -> fontFragment.updateFontStatus(payload)
                        PAYLOAD_NEW_COMPONENT -> fontFragment.onNewComponentSelected()
                        PAYLOAD_MY_FONT -> fontFragment.onMyFontAdded()
                        // setData's diff sends this payload, and it is reported as an add-on
                        // change with pack id -1.
                        PAYLOAD_CHANGED -> fontFragment.onNewAddonAdded(-1)
                        is String -> if (payload.startsWith(PAYLOAD_NEW_ADDON)) {
                            // 17 is the length of PAYLOAD_NEW_ADDON, so "PAYLOAD_NEW_ADDON42"
                            // yields 42.
                            val packId = payload.substring(17).toInt()
                            fontFragment.onNewAddonAdded(packId)
                        }
                    }
                }
            } else {
                super.onBindViewHolder(holder, position, payloads)
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    class FontDiffCallback(
        private val oldList: List<FontFragmentData>,
        private val newList: List<FontFragmentData>
    ) : DiffUtil.Callback() {

        override fun getOldListSize() = oldList.size

        override fun getNewListSize() = newList.size

        /**
         * areContentsTheSame is always false, so every page matched by category receives
         * PAYLOAD_CHANGED.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition].category == newList[newItemPosition].category

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = false

        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any = PAYLOAD_CHANGED

    }

    companion object {
        private const val PAYLOAD_CHANGED = "PAYLOAD_CHANGED"

        private const val PAYLOAD_NEW_COMPONENT = "PAYLOAD_NEW_COMPONENT"

        private const val PAYLOAD_MY_FONT = "PAYLOAD_MY_FONT"

        private const val PAYLOAD_NEW_ADDON = "PAYLOAD_NEW_ADDON"
    }
}
