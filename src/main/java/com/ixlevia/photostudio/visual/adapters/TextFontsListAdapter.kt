/*
 * Feeds a RecyclerView font picker from an AsyncListDiffer list of CustomFont entries, mixing real
 * fonts with synthetic rows (default font, empty font, pack previews, a back row and a pack
 * banner) chosen by each entry's id. Every list goes through submitFonts, which inserts the
 * synthetic rows and, once the differ publishes, recomputes itemCount and any trailing spacer
 * rows. Row views carry their entry id as the view id, and their clicks route back to the
 * adapter's onClick and onFontSelected. Long-pressing a font row whose pack id equals
 * Constants.CUSTOM_FONTS_PACK_ID enters a mark mode. In that mode the normal selection highlight
 * is stashed and restored later, and a SelectionListener is told when mark mode starts and ends.
 */
package com.ixlevia.photostudio.visual.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import app.context.StudioLib as Lib
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.posters.utils.BitmapCache
import app.haptics.Constants
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.photostudio.visual.adapters.viewholders.BaseViewHolder
import com.ixlevia.photostudio.visual.adapters.viewholders.ContainerViewHolder

/**
 * mode 0 builds the top-level list with default, empty and preview rows; any other mode builds a
 * list headed by a back row and may end with the banner of the package returned for that mode
 * value.
 */
class TextFontsListAdapter(context: Context, private val textTemplate: String, fontId: Int, private val mode: Int) :
    SelectableAdapter<BaseViewHolder<CustomFont>>(context) {

    /**
     * Applied to the sample text of every FontViewHolder.
     */
    private val textColor: Int = ResourceUtils.getAttributeColor(context, R.color.text_color)

    /**
     * Shared row height for spacer, back and banner rows.
     */
    private val itemHeight = context.resources.getDimensionPixelSize(R.dimen.font_item_height)
    private val inflater = LayoutInflater.from(context)

    /**
     * Set only when pack rows are freshly added; it keeps its last value when a list is
     * resubmitted, and it enables both spacer padding and spacer view types.
     */
    private var hasFontPackages: Boolean = false
    /**
     * Holds the pack id from getPackIdByFontId for the selected font, or -1 when that lookup gives
     * 0; it is compared with packId, not with list positions.
     */
    private var selectedFontIndex = -1
    private var gridPadding = 0
    /**
     * Includes the trailing spacers, so it can exceed currentList.size; it stays 0 until the first
     * submitted list has been published.
     */
    private var itemCount = 0
    private var markListener: SelectionListener? = null

    private val asyncDiffer = AsyncListDiffer(this, diffCallback)

    /**
     * Ids of marked font rows; non-empty means mark mode is active.
     */
    private val markedIds = ArrayList<Int>()
    private val glide = Glide.with(context)

    /**
     * Selection saved while mark mode hides it; -1 means nothing is stashed.
     */
    private var stashedFontId = -1

    init {
        // A fontId of 0 means no explicit choice, so the stored editor setting is used.
        selectedId = if (fontId == 0) {
            Lib.getSettings().getInt("TEXT_EDITOR_FONT_ID")
        } else {
            fontId
        }
    }

    interface SelectionListener {
        fun onMarkModeChanged(inMarkMode: Boolean)
    }

    /**
     * Puts back the selection hidden by stashSelection and refreshes every row, spacers included,
     * with a selection-only payload.
     */
    private fun restoreSelection() {
        if (stashedFontId != -1) {
            selectedId = stashedFontId
            stashedFontId = -1
            notifyItemRangeChanged(0, itemCount, "SELECTION_PAYLOAD")
        }
    }

    /**
     * Hides the current selection while marking so that marked rows are not confused with the
     * selected one.
     */
    private fun stashSelection() {
        stashedFontId = selectedId
        selectedId = -1
        notifyItemRangeChanged(0, itemCount, "SELECTION_PAYLOAD")
    }

    /**
     * Mutates the caller's list in place. In mode 0 the final head order is default font, then
     * empty font if configured, then pack previews, then the given fonts; every insert is at index
     * 0, so the last one added ends up first.
     */
    private fun addSpecialItems(fonts: MutableList<CustomFont>) {
        if (mode == 0) {
            // Lists resubmitted from currentList already hold the special items.
            val resubmitted = fonts.any { it.id == R.id.default_font }

            if (!resubmitted) {
                addFontPackages(fonts)
            }

            if (!resubmitted && Lib.getProjectConfig().shouldShowEmptyFont()) {
                fonts.add(0, CustomFont(null, R.id.empty_font, 0))
            }

            if (!resubmitted) {
                fonts.add(0, CustomFont(null, R.id.default_font, 0))
            }

            // Recomputed on every submit, including resubmissions, so it tracks the current
            // selectedId.
            selectedFontIndex = Lib.getProjectConfig().getPackIdByFontId(selectedId)

            if (selectedFontIndex == 0) {
                selectedFontIndex = -1
            }
        } else {
            // Only adds the back row if no equal entry is already present; removeMarkedItems
            // strips it first so that it is put back at index 0.
            if (fonts.indexOf(CustomFont(null, R.id.back_item, 0)) == -1) {
                fonts.add(0, CustomFont(null, R.id.back_item, 0))
            }
        }
    }

    /**
     * The flag reflects getAvailablePackages while the rows come from getPackages, so it can be
     * true even when no preview row is added.
     */
    private fun addFontPackages(fonts: MutableList<CustomFont>) {
        val packages = Lib.getPackageStore().getAvailablePackages(8)

        hasFontPackages = packages.isNotEmpty()

        for (pack in Lib.getPackageStore().getPackages(8)) {
            if (pack != null && pack.isShownAsPreview()) {
                // A preview row carries the pack id in packId; inserting at 0 reverses the order
                // returned by getPackages.
                fonts.add(0, CustomFont(null, R.id.package_preview, pack.id))
            }
        }
    }

    // Appends spacer items after the last grid row when font packages are shown
    private fun computeGridPadding(fonts: List<CustomFont>) {
        // Computed once AsyncListDiffer has published the list, so getItemCount() matches
        // currentList.
        itemCount = fonts.size

        // Example with 7 fonts and stubCount 3: 7 % 3 = 1, then 3 - 1 + 1 = 3 spacers, so
        // itemCount becomes 10; with 6 fonts the remainder is 0, giving 3 - 1 = 2 spacers and 8.
        if (hasFontPackages) {
            var stubCount = if (Lib.isLargeScreen()) {
                4
            } else if (Lib.isMediumScreen()) {
                3
            } else {
                2
            }

            gridPadding = itemCount % stubCount

            stubCount = if (gridPadding == 0) stubCount - 1 else stubCount - gridPadding + 1
            gridPadding = stubCount
            itemCount += gridPadding
        }
    }

    /**
     * Returns whether mark mode was active. The CLEAR_MARK refresh is posted before the list is
     * emptied, and each FontViewHolder hides its mark from the payload alone.
     */
    fun clearMarks(): Boolean {
        if (markedIds.isNotEmpty()) {
            notifyItemRangeChanged(0, itemCount, "CLEAR_MARK")
            markedIds.clear()
            restoreSelection()
            markListener?.onMarkModeChanged(false)
            return true
        }

        return false
    }

    /**
     * Returns the live backing list, not a copy, so external changes affect mark mode.
     */
    fun getMarkedIds(): MutableList<Int> = markedIds

    fun getMarkListener(): SelectionListener? {
        return markListener
    }

    fun getMode() = mode

    /**
     * Matches on packId, which makes it find the preview row of a pack; returns -1 when no row
     * matches.
     */
    fun indexOfFontId(id: Int): Int {
        return asyncDiffer.currentList.indexOfFirst {
            it.packId == id
        }
    }

    fun getSelectedFontIndex(): Int {
        return selectedFontIndex
    }

    /**
     * Matches on entry id; returns -1 when nothing is selected or the selected font is not listed.
     */
    fun getSelectedPosition(): Int {
        for (i in 0 until asyncDiffer.currentList.size) {
            if (asyncDiffer.currentList[i].id == selectedId) {
                return i
            }
        }

        return -1
    }

    /**
     * Spacer positions lie past the end of currentList, so they must be skipped before indexing.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<CustomFont>, position: Int) {
        if (getItemViewType(position) == 0)
            return

        holder.bind(asyncDiffer.currentList[position])
    }

    /**
     * With payloads, each one is passed to the holder's bindPayload after the base class has
     * handled them.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<CustomFont>, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            if (getItemViewType(position) == 0)
                return

            super.onBindViewHolder(holder, position, payloads)

            val font = asyncDiffer.currentList[position]

            for (payload in payloads) {
                holder.bindPayload(font, payload)
            }
        }
    }

    /**
     * View types come from getItemViewType: 0 spacer, 1 font, 2 back, 3 empty font, 4 pack
     * preview, 5 banner, 6 default font.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<CustomFont> {
        return when (viewType) {
            0 -> {
                val spacerView = View(context)

                spacerView.id = R.id.spacer_view
                spacerView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, itemHeight)
                BaseViewHolder<CustomFont>(spacerView)
            }

            2 -> {
                val view = inflater.inflate(R.layout.item_image, parent, false)

                view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, itemHeight)
                ImageViewHolder(view).apply { attachListener(this@TextFontsListAdapter) }
            }

            3 -> {
                val view = inflater.inflate(R.layout.item_special_font, parent, false)

                PlaceholderViewHolder(view).apply { attachListener(this@TextFontsListAdapter) }
            }

            4 -> {
                val view = inflater.inflate(R.layout.item_package_preview, parent, false)

                PreviewViewHolder(view).apply { attachListener(this@TextFontsListAdapter) }
            }

            5 -> {
                // In portrait the banner spans the screen width minus the horizontal margin on
                // both sides.
                val width = if (Lib.isLandscape()) {
                    RecyclerView.LayoutParams.MATCH_PARENT
                } else {
                    context.resources.displayMetrics.widthPixels - Lib.getHorizontalMargin() * 2
                }

                val view = inflater.inflate(R.layout.item_package_banner, parent, false)

                view.layoutParams = RecyclerView.LayoutParams(width, itemHeight)
                ContainerViewHolder<CustomFont>(view).apply { attachListener(this@TextFontsListAdapter) }
            }

            6 -> {
                val view = inflater.inflate(R.layout.item_special_font, parent, false)

                DefaultFontViewHolder(view).apply { attachListener(this@TextFontsListAdapter) }
            }

            else -> {
                val view = inflater.inflate(R.layout.item_font, parent, false)

                FontViewHolder(view).apply { attachListener(this@TextFontsListAdapter) }
            }
        }
    }

    /**
     * Lets each holder type decide for itself what counts as selected.
     */
    override fun updateHolderState(holder: BaseViewHolder<CustomFont>, position: Int) {
        holder.updateSelection(position)
    }

    override fun getItemCount(): Int {
        return itemCount
    }

    /**
     * Resubmitting is enough because the list still holds the default row, so addSpecialItems
     * treats it as a resubmission and does not re-add the empty row.
     */
    fun removeEmptyFontItem(): Boolean {
        for (item in asyncDiffer.currentList) {
            if (item.id == R.id.empty_font) {
                val items = ArrayList(asyncDiffer.currentList).apply {
                    remove(item)
                }

                submitFonts(items)
                return true
            }
        }

        return false
    }

    /**
     * Also drops the back row so that addSpecialItems re-inserts it at the head; the selection is
     * restored only after the differ has published the new list.
     */
    fun removeMarkedItems() {
        val items = ArrayList(asyncDiffer.currentList)

        items.removeAll {
            it.id == R.id.back_item || markedIds.contains(it.id)
        }

        submitFonts(items) {
            restoreSelection()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Spacers occupy the last gridPadding positions of itemCount, which are exactly the
        // positions after the last currentList entry.
        return if (position >= getItemCount() - gridPadding && hasFontPackages) {
            0
        } else {
            val font = asyncDiffer.currentList[position]

            when (font.id) {
                R.id.back_item -> 2
                R.id.empty_font -> 3
                R.id.package_preview -> 4
                R.id.package_banner -> 5
                R.id.default_font -> 6
                else -> 1
            }
        }
    }

    /**
     * Mutates items: special rows go in first, then the banner is appended once at the end with
     * packId set to mode.
     */
    fun submitFonts(items: MutableList<CustomFont>, runnable: Runnable? = null) {
        addSpecialItems(items)

        val cromaPack = Lib.getPackageStore().getPackage(mode)

        if (cromaPack != null && cromaPack.hasBanner() && items.none { it.id == R.id.package_banner }) {
            items.add(CustomFont(null, R.id.package_banner, mode))
        }

        // Padding and itemCount must be updated inside the commit callback, because currentList
        // only changes when the diff is applied.
        asyncDiffer.submitList(items) {
            computeGridPadding(items)
            runnable?.run()
        }
    }

    fun setMarkListener(listener: SelectionListener?) {
        markListener = listener
    }

    /**
     * Unlike getSelectedPosition, a missing id yields 0 rather than -1.
     */
    override fun positionOfFontId(id: Int): Int {
        for (i in 0 until asyncDiffer.currentList.size) {
            if (asyncDiffer.currentList[i].id == id) {
                return i
            }
        }

        return 0
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        // Only notifies the listener; markedIds itself is left unchanged.
        if (markedIds.isNotEmpty()) {
            markListener?.onMarkModeChanged(false)
        }
    }

    override fun onFontSelected(fontId: Int) {
        if (mode == 0) {
            // The old highlight is looked up by the previous pack id, which gives the preview row
            // that was lit for that pack.
            val oldSelectionPos = if (selectedId == -1 || selectedFontIndex == -1) {
                -1
            } else {
                indexOfFontId(selectedFontIndex)
            }

            selectedFontIndex = Lib.getProjectConfig().getPackIdByFontId(fontId)

            // When the new font belongs to no pack, the previously lit preview is refreshed so
            // that its selector turns off; super then handles the font selection itself.
            if (selectedFontIndex == 0) {
                selectedFontIndex = -1

                if (oldSelectionPos != -1) {
                    notifyItemChanged(oldSelectionPos, "SELECTION_PAYLOAD")
                }
            }
        }

        super.onFontSelected(fontId)
    }

    override fun onClick(v: View) {
        val id = v.id

        // Outside mark mode, taps on real fonts and on the empty and default rows persist the id
        // as a string; back, preview and banner taps do not.
        if (markedIds.isEmpty()) {
            if (id != R.id.back_item && id != R.id.package_preview && id != R.id.package_banner) {
                Lib.getSettings().putString("TEXT_EDITOR_FONT_ID", id.toString())
            }

            super.onClick(v)
        } else {
            // In mark mode a tap toggles the mark through the long-click path; the back row ends
            // mark mode in the listener and then navigates as usual.
            if (id != R.id.back_item) {
                v.performLongClick()
            } else {
                markListener?.onMarkModeChanged(false)
                super.onClick(v)
            }
        }
    }

    /**
     * Inserts at index 0, ahead of the default row, and the presence of the default row stops
     * addSpecialItems from reordering them.
     */
    fun ensureEmptyFontItem() {
        val hasEmptyItem = asyncDiffer.currentList.any {
            it.id == R.id.empty_font
        }

        if (hasEmptyItem)
            return

        val items = ArrayList(asyncDiffer.currentList).apply {
            add(0, CustomFont(null, R.id.empty_font, 0))
        }
        submitFonts(items)
    }

    /**
     * Shows a pack's preview image, from BitmapCache when it is present and otherwise loaded by
     * Glide, which then adds it to the cache.
     */
    inner class PreviewViewHolder(view: View) :
        BaseViewHolder<CustomFont>(view),
        RequestListener<Drawable> {

        private val previewView: ImageView = view.findViewById(R.id.image_view_item)
        private val selectorView: ImageView = view.findViewById(R.id.selector_view)

        /**
         * True when the shown bitmap came from BitmapCache rather than from a Glide request, which
         * decides how releaseBitmap clears it.
         */
        private var fromCache = false

        override fun updateSelection(position: Int) {
            val font = asyncDiffer.currentList[position]

            // Lit either when this row is itself selected or when the selected font belongs to
            // this row's pack.
            selectorView.isSelected = font.id == selectedId || font.packId == selectedFontIndex
        }

        /**
         * Returning false lets Glide carry on with its normal failure handling on the target.
         */
        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean) = false

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {

            // The placeholder is shown centred; the real image is cropped to fill the view.
            previewView.scaleType = ImageView.ScaleType.CENTER_CROP

            // The holder may already be detached from a position when the load finishes, and the
            // bitmap is cached only if it still has one.
            if (adapterPosition != -1) {
                // cache loaded preview
                val font = asyncDiffer.currentList[adapterPosition]
                BitmapCache.getInstance().put(font.packId, (resource as BitmapDrawable).bitmap)
            }

            return false
        }

        /**
         * Cached bitmaps are dropped from the view directly, while Glide-loaded ones are cleared
         * through Glide so that the request is cancelled and released.
         */
        override fun releaseBitmap() {
            if (fromCache) {
                val drawable = previewView.drawable

                if (drawable is BitmapDrawable) {
                    drawable.bitmap?.let {
                        previewView.setImageResource(0)
                    }
                }
            } else {
                val font = asyncDiffer.currentList[adapterPosition]

                if (font.id == R.id.package_preview) {
                    glide.clear(previewView)
                }
            }

            fromCache = false
        }

        override fun attachListener(listener: View.OnClickListener) {
            itemView.setOnClickListener(this@TextFontsListAdapter)
        }

        override fun bind(item: CustomFont) {
            val id = item.id
            val cachedFontId = item.packId

            itemView.id = id
            itemView.tag = adapterPosition
            itemView.setTag(R.id.tag_pack_id, cachedFontId)

            // Holders are recycled, so the previous image or request is released before the new
            // one is bound.
            releaseBitmap()

            var loadNeeded = true

            if (BitmapCache.getInstance().contains(item.packId)) {
                val bitmap: Bitmap? = BitmapCache.getInstance().get(item.packId)

                if (bitmap != null) {
                    loadNeeded = false
                    fromCache = true
                    previewView.scaleType = ImageView.ScaleType.CENTER_CROP
                    previewView.setImageBitmap(bitmap)
                }
            }

            if (loadNeeded) {
                previewView.scaleType = ImageView.ScaleType.CENTER

                glide
                    .load(Lib.getPackageStore().getPreviewPath(item.packId))
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.LOW)
                        .placeholder(R.drawable.preview_placeholder))
                    .listener(this)
                    .into(previewView)
            }

            // The selector is reset here as well as in updateSelection because a full bind does
            // not pass through the payload path.
            selectorView.setImageResource(R.drawable.item_selector)
            selectorView.isSelected = (id == selectedId || item.packId == selectedFontIndex)
        }
    }

    /**
     * A font row that draws the template text in the font's typeface and handles marking on long
     * press.
     */
    inner class FontViewHolder(view: View) :
        BaseViewHolder<CustomFont>(view),
        View.OnLongClickListener {

        private val textView: TextView = view.findViewById(R.id.text_view)
        private val fontNameView: TextView = view.findViewById(R.id.font_name)
        private val selectorView: View = view.findViewById(R.id.selector_view)
        private val lockView: View = view.findViewById(R.id.lock_view)
        private val markView: View = view.findViewById(R.id.mark_view)

        private fun bindFontName(item: CustomFont) {
            fontNameView.text = Lib.getProjectConfig().getFontName(item)
        }

        override fun updateSelection(position: Int) {
            val font = asyncDiffer.currentList[position]

            selectorView.isSelected = (font.id == selectedId)
        }

        override fun attachListener(listener: View.OnClickListener) {
            itemView.setOnClickListener(this@TextFontsListAdapter)
        }

        override fun bind(item: CustomFont) {
            val id = item.id
            val cachedId = item.packId

            itemView.id = id
            itemView.tag = adapterPosition
            itemView.setTag(R.id.tag_pack_id, cachedId)

            textView.visibility = View.VISIBLE
            textView.typeface = item.typeface
            textView.setTextColor(textColor)
            textView.text = textTemplate

            selectorView.setBackgroundResource(R.drawable.item_selector)
            selectorView.isSelected = (id == selectedId)

            // A packId of 0 is never checked for a lock.
            lockView.visibility = if (cachedId != 0 && Lib.getPackageStore().isLocked(cachedId))
                View.VISIBLE
            else
                View.GONE

            bindFontName(item)

            // The mark state is rebuilt from markedIds on every full bind, so recycled views do
            // not keep stale marks.
            markView.visibility = if (markedIds.contains(itemView.id)) View.VISIBLE else View.GONE
            itemView.setOnLongClickListener(this)
        }

        /**
         * Only CLEAR_MARK is handled here; other payloads leave the row as it is.
         */
        override fun bindPayload(item: CustomFont, payload: Any?) {
            if (payload == "CLEAR_MARK") {
                markView.visibility = View.GONE
            }
        }

        override fun onLongClick(v: View): Boolean {
            // Reads the pack id stored by bind, so only rows from the pack matching
            // Constants.CUSTOM_FONTS_PACK_ID can be marked.
            val type = v.getTag(R.id.tag_pack_id) as Int

            if (markListener != null && type == Constants.CUSTOM_FONTS_PACK_ID) {
                val wasInMarkMode = markedIds.isNotEmpty()

                if (markedIds.contains(itemView.id)) {
                    markedIds.remove(itemView.id)
                } else {
                    markedIds.add(itemView.id)
                }

                val inMarkMode = markedIds.isNotEmpty()
                markView.visibility = if (markedIds.contains(itemView.id)) View.VISIBLE else View.GONE
                markListener!!.onMarkModeChanged(inMarkMode)

                // The first mark stashes a live selection and returns at once; when no font was
                // selected it falls through, and because mark mode is now on nothing else happens.
                if (!wasInMarkMode && selectedId != -1) {
                    stashSelection()
                    return true
                }

                // Unmarking the last row restores the stashed selection.
                if (!inMarkMode) {
                    restoreSelection()
                }

                return true
            }

            return false
        }
    }

    /**
     * The default-font row; its selector follows selectedFontIndex rather than selectedId.
     */
    inner class DefaultFontViewHolder(view: View) : BaseViewHolder<CustomFont>(view) {
        private val imageView: ImageView = view.findViewById(R.id.image_view)
        private val textView: TextView = view.findViewById(R.id.text_view)
        private val selectorView: ImageView = view.findViewById(R.id.selector_view)

        override fun updateSelection(position: Int) {
            selectorView.isSelected = (selectedFontIndex == Constants.CUSTOM_FONTS_PACK_ID)
        }

        override fun attachListener(listener: View.OnClickListener) {
            itemView.setOnClickListener(this@TextFontsListAdapter)
        }

        override fun bind(item: CustomFont) {
            itemView.id = item.id
            itemView.tag = adapterPosition
            itemView.setTag(R.id.tag_pack_id, item.packId)

            itemView.setBackgroundResource(R.drawable.default_font_background)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.setImageResource(R.drawable.default_font_icon)
            textView.setText(R.string.default_font_title)
            selectorView.isSelected = (selectedFontIndex == Constants.CUSTOM_FONTS_PACK_ID)
        }
    }

    /**
     * The empty-font row; it has no selection override and only shows a fixed icon and title.
     */
    inner class PlaceholderViewHolder(view: View) : BaseViewHolder<CustomFont>(view) {
        private val imageView: ImageView = view.findViewById(R.id.image_view)
        private val textView: TextView = view.findViewById(R.id.text_view)

        override fun attachListener(listener: View.OnClickListener) {
            itemView.setOnClickListener(this@TextFontsListAdapter)
        }

        override fun bind(item: CustomFont) {
            itemView.id = item.id
            itemView.tag = adapterPosition
            itemView.setTag(R.id.tag_pack_id, item.packId)

            itemView.setBackgroundResource(R.drawable.empty_font_background)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.setImageResource(R.drawable.empty_font_icon)
            textView.setText(R.string.empty_font_title)
        }
    }

    /**
     * The back row, shown only in non-zero modes.
     */
    inner class ImageViewHolder(view: View) : BaseViewHolder<CustomFont>(view) {
        private val imageView: ImageView = view.findViewById(R.id.image_view)

        override fun attachListener(listener: View.OnClickListener) {
            itemView.setOnClickListener(this@TextFontsListAdapter)
        }

        override fun bind(item: CustomFont) {
            itemView.id = item.id
            itemView.tag = adapterPosition
            itemView.setTag(R.id.tag_pack_id, item.packId)

            imageView.scaleType = ImageView.ScaleType.CENTER
            imageView.setImageResource(R.drawable.ic_back)
        }
    }

    companion object {
        /**
         * A single stateless callback instance is shared by every adapter.
         */
        private val diffCallback = FontDiffCallback()
    }

    /**
     * Rows keep their identity by entry id. Because contents always compare equal, the differ
     * never rebinds matched rows, so selection and mark changes rely on the payload notifications.
     */
    class FontDiffCallback : DiffUtil.ItemCallback<CustomFont>() {
        override fun areItemsTheSame(oldItem: CustomFont, newItem: CustomFont): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: CustomFont, newItem: CustomFont): Boolean {
            return true
        }
    }
}
