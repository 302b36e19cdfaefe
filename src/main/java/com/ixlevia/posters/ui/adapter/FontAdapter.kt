/*
 * Feeds a RecyclerView of fonts that mixes real fonts with special rows: user fonts, favorites,
 * installed add-on packs, a back button and a trailing footer, each told apart by its CustomFont
 * id. setItems adds the special rows and submits the list to an AsyncListDiffer, whose currentList
 * every bind, view-type query and lookup reads. One highlighted font is kept in selectedFontId,
 * and long-pressing user fonts builds the marked set selectedIds. While marks exist, the highlight
 * is parked in pendingFontId and restored when marking ends.
 */
package com.ixlevia.posters.ui.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.RequestListener
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.utils.CustomFontsPack
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.photostudio.utils.PreviewCache
import com.ixlevia.photostudio.utils.ThemeAttrUtils
import com.ixlevia.photostudio.visual.adapters.viewholders.BaseViewHolder
import com.ixlevia.posters.R
import dd.OnItemClickListener
import app.context.StudioLib as AppContextHolder

/**
 * textTemplate is the sample text drawn in every font row. A packId of 0 shows the top-level list
 * with category rows; any other value shows one pack with a back row.
 */
class FontAdapter(
    context: Context,
    val textTemplate: String,
    selectedId: Int,
    private val packId: Int,
) : RecyclerView.Adapter<BaseViewHolder<CustomFont>>(), View.OnClickListener {
    /**
     * Told true when the first mark appears or marks exist on attach, and false when the last mark
     * goes or multi-select is cleared or left via the back row.
     */
    interface MultiSelectListener {
        fun onMultiSelectModeChanged(isMultiSelect: Boolean)
    }

    /**
     * Receives taps only while no font is marked, plus back-row taps during marking; see onClick.
     */
    var itemClickListener: OnItemClickListener? = null

    /**
     * Text colours for unhighlighted and highlighted font rows, resolved once from the constructor
     * context.
     */
    private val normalColor: Int = ContextCompat.getColor(context, R.color.fontColor)
    private val selectedColor: Int = ContextCompat.getColor(context, R.color.fontColorSelected)
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Preview loads for add-on rows skip the disk cache, run at low priority and appear without a
     * fade, because bitmaps are kept in PreviewCache instead.
     */
    private val requestManager: RequestManager =
        Glide
            .with(context)
            .applyDefaultRequestOptions(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .priority(Priority.LOW)
                    .dontAnimate(),
            )
    /**
     * A selectedId of 0 means "none given", so the id saved under TEXT_EDITOR_FONT_ID in settings
     * is used.
     */
    private var selectedFontId: Int = if (selectedId == 0) {
        AppContextHolder.getSettings().getInt("TEXT_EDITOR_FONT_ID")
    } else {
        selectedId
    }

    /**
     * Holds the highlighted font id while marking is active; -1 means nothing is parked.
     */
    private var pendingFontId: Int = -1

    /**
     * Restores the parked highlight and rebinds every row with SELECTION_PAYLOAD, so font rows
     * redraw weight and colour without a full rebind; does nothing if nothing is parked.
     */
    private fun applyPendingSelection() {
        if (pendingFontId != -1) {
            selectedFontId = pendingFontId
            pendingFontId = -1
            notifyItemRangeChanged(0, itemCount, "SELECTION_PAYLOAD")
        }
    }

    /**
     * Hides the highlight during marking by moving it to pendingFontId and setting selectedFontId
     * to -1, which matches no row.
     */
    private fun deferSelection() {
        pendingFontId = selectedFontId
        selectedFontId = -1
        notifyItemRangeChanged(0, itemCount, "SELECTION_PAYLOAD")
    }

    /**
     * Built from the shared diffCallback; list updates are computed off the main thread and
     * dispatched to this adapter.
     */
    private val asyncDiffer = AsyncListDiffer(this, diffCallback)
    val selectedIds: MutableList<Int> = mutableListOf()
    var multiSelectListener: MultiSelectListener? = null

    /**
     * Mutates the caller's list in place before submitting it. The footer is appended only if
     * absent, so it is always last and never duplicated; commitCallback runs once the diff is
     * applied.
     */
    fun setItems(
        list: MutableList<CustomFont>,
        commitCallback: Runnable? = null,
    ) {
        addSpecialItems(list)
        if (list.indexOf(CustomFont(null, R.id.footer, 0)) == -1) {
            list.add(CustomFont(null, R.id.footer, 0))
        }
        asyncDiffer.submitList(list, commitCallback)
    }

    /**
     * With packId 0, each prepend pushes earlier rows down, giving the order: user fonts,
     * favorites (if any), add-on rows in reverse pack order, fonts, footer. selectedPosition is
     * recomputed from the highlighted font's category here; category 0 is turned into -1, so no
     * category row lights up.
     */
    private fun addSpecialItems(list: MutableList<CustomFont>) {
        if (packId == 0) {
            addInstalledAddonFonts(list)
            if (AppContextHolder.getProjectConfig().hasFavoriteFonts()) {
                list.add(0, CustomFont(null, R.id.more_favorite, 0))
            }
            list.add(0, CustomFont(null, R.id.user_fonts, 0))
            selectedPosition = AppContextHolder.getProjectConfig().getCategoryOfFont(selectedFontId)
            if (selectedPosition == 0) {
                selectedPosition = -1
            }
        } else {
            // The duplicate check lets a list that already holds a back row be passed again, as
            // removeMarkedItems does after stripping it.
            if (list.indexOf(CustomFont(null, R.id.back_button, 0)) == -1) {
                list.add(0, CustomFont(null, R.id.back_button, 0))
            }
        }
    }

    /**
     * Each installed pack becomes a row whose packId carries the pack id, later used to load its
     * preview and match selectedPosition.
     */
    private fun addInstalledAddonFonts(list: MutableList<CustomFont>) {
        AppContextHolder.getPackageStore().getPacks(8).forEach { packElement ->
            if (packElement != null && packElement.isInstalled()) {
                list.add(0, CustomFont(null, R.id.addon_installed, packElement.id))
            }
        }
    }

    /**
     * Returns the first position whose id matches, or -1; behaves like indexOfSelectedFont but
     * takes any id.
     */
    private fun indexOfFontId(id: Int): Int {
        asyncDiffer.currentList.forEachIndexed { index, customFont ->
            if (customFont.id == id) return index
        }
        return -1
    }

    // Pack id of the selected font, or -1 when none is highlighted
    var selectedPosition: Int = -1
        private set

    /**
     * Returns -1 while the highlight is parked during marking, since selectedFontId is then -1.
     */
    fun indexOfSelectedFont(): Int = asyncDiffer.currentList.indexOfFirst { it.id == selectedFontId }

    fun hasFavoritesItem(): Boolean = asyncDiffer.currentList.any { it.id == R.id.more_favorite }

    override fun onBindViewHolder(
        holder: BaseViewHolder<CustomFont>,
        position: Int,
    ) {
        // getOrNull gives null for an out-of-range position, and every holder's bind returns early
        // on null.
        val customFont = asyncDiffer.currentList.getOrNull(position)
        holder.bind(customFont)
    }

    override fun onBindViewHolder(
        holder: BaseViewHolder<CustomFont>,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // An empty payload list means a full rebind. Otherwise each payload, such as CLEAR_MARK or
        // SELECTION_PAYLOAD, is handed to the holder in turn.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            val font = asyncDiffer.currentList.getOrNull(position)
            payloads.forEach { holder.bindPayload(font, it) }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): BaseViewHolder<CustomFont> {
        val context = parent.context
        return when (viewType) {
            TYPE_FOOTER -> {
                // The footer is a bare View, so it needs no layout and gets its size in
                // FooterViewHolder.
                FooterViewHolder(View(context))
            }

            TYPE_BACK_BUTTON -> {
                ImageViewHolder(layoutInflater.inflate(R.layout.item_image, parent, false))
            }

            TYPE_FAVORITES -> {
                FavoritesViewHolder(layoutInflater.inflate(R.layout.item_font_list_view, parent, false))
            }

            TYPE_ADDON_INSTALLED -> {
                GlideImageViewHolder(layoutInflater.inflate(R.layout.item_image, parent, false))
            }

            TYPE_MY_FONTS -> {
                MyFontsViewHolder(layoutInflater.inflate(R.layout.item_font_list_view, parent, false))
            }

            else -> {
                FontViewHolder(layoutInflater.inflate(R.layout.font_layout, parent, false))
            }
        }
    }

    /**
     * Works on a copy of currentList, dropping marked fonts plus the back and footer rows so
     * setItems can add them again exactly once. The parked highlight is restored only after the
     * diff commits.
     */
    fun removeMarkedItems() {
        with(ArrayList(asyncDiffer.currentList)) {
            removeAll { it.id == R.id.back_button || selectedIds.contains(it.id) || it.id == R.id.footer }
            setItems(this) {
                applyPendingSelection()
            }
        }
    }

    override fun getItemCount(): Int = asyncDiffer.currentList.size

    /**
     * Maps the sentinel ids to row types; any other id counts as a regular font.
     */
    override fun getItemViewType(position: Int): Int =
        when (asyncDiffer.currentList[position].id) {
            R.id.footer -> TYPE_FOOTER
            R.id.back_button -> TYPE_BACK_BUTTON
            R.id.more_favorite -> TYPE_FAVORITES
            R.id.addon_installed -> TYPE_ADDON_INSTALLED
            R.id.user_fonts -> TYPE_MY_FONTS
            else -> TYPE_FONT
        }

    /**
     * Refreshes both the newly chosen font's row and the previous one, if present, so one turns
     * bold and the other normal. If the new font's category differs from selectedPosition, the
     * category highlight is cleared to -1 and the whole list rebinds.
     */
    fun setSelectedFontId(fontId: Int) {
        val oldPosition = indexOfFontId(fontId)
        val newPosition = indexOfFontId(selectedFontId)
        selectedFontId = fontId
        if (oldPosition > -1) {
            notifyItemChanged(oldPosition)
        }
        if (newPosition > -1) {
            notifyItemChanged(newPosition)
        }
        if (selectedPosition != AppContextHolder.getProjectConfig().getCategoryOfFont(selectedFontId)) {
            selectedPosition = -1
            notifyDataSetChanged()
        }
    }

    /**
     * On attaching with marks still present, the listener is told multi-select is on. selectedIds
     * keeps its contents.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (selectedIds.isNotEmpty()) {
            multiSelectListener?.onMultiSelectModeChanged(true)
        }
    }

    /**
     * Returns -1 while marking is active, not the parked id.
     */
    fun getSelectedFontId(): Int = selectedFontId

    /**
     * With no marks, the click goes to itemClickListener with the row's position tag (0 when
     * absent, as on the back row) and view id. While marking, a tap on any other row is turned
     * into a long click so it toggles a mark. A back-row tap reports multi-select off and forwards
     * the click, but leaves selectedIds as is.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (selectedIds.isEmpty()) {
            itemClickListener?.onItemClick(this, v, v.tag as? Int ?: 0, v.id)
        } else {
            if (id != R.id.back_button) {
                v.performLongClick()
            } else {
                multiSelectListener?.onMultiSelectModeChanged(false)
                itemClickListener?.onItemClick(this, v, v.tag as? Int ?: 0, v.id)
            }
        }
    }

    /**
     * Returns whether anything was cleared. The CLEAR_MARK payload is queued before the set is
     * emptied; it only hides mark icons, and applyPendingSelection then brings back the highlight.
     * Example: marks {7, 9} with 42 parked gives empty marks, highlight 42, listener false, true
     * returned.
     */
    fun clearMultiSelection(): Boolean =
        if (selectedIds.isNotEmpty()) {
            notifyItemRangeChanged(0, itemCount, "CLEAR_MARK")
            selectedIds.clear()
            applyPendingSelection()
            multiSelectListener?.onMultiSelectModeChanged(false)
            true
        } else {
            false
        }

    /**
     * Gives the list a fixed-height blank row at its end. Its own empty click handler keeps taps
     * there from reaching the adapter's onClick.
     */
    inner class FooterViewHolder(
        itemView: View,
    ) : BaseViewHolder<CustomFont>(itemView),
        View.OnClickListener {
        init {
            itemView.layoutParams =
                RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    itemView.resources.getDimensionPixelSize(R.dimen.font_footer_height),
                )
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
        }
    }

    /**
     * The back row in pack mode. It sets no position tag, so onClick reports position 0 for it.
     */
    inner class ImageViewHolder(
        itemView: View,
    ) : BaseViewHolder<CustomFont>(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.image_view)

        init {
            itemView.layoutParams =
                RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    itemView.resources.getDimensionPixelSize(R.dimen.font_list_item_height),
                )
            itemView.setOnClickListener(this@FontAdapter)
        }

        override fun bind(item: CustomFont?) {
            if (item == null) return
            itemView.id = item.id
            imageView.scaleType = ImageView.ScaleType.CENTER
            imageView.setImageResource(R.drawable.lib_ic_back)
        }
    }

    /**
     * Shows an installed add-on's preview. It uses the bitmap from PreviewCache when present;
     * otherwise it loads the pack's preview uri with Glide and stores the result in the cache when
     * ready.
     */
    inner class GlideImageViewHolder(
        itemView: View,
    ) : BaseViewHolder<CustomFont>(itemView),
        RequestListener<Drawable> {
        private val imageView: ImageView = itemView.findViewById(R.id.image_view)
        private val selectionBack: View = itemView.findViewById(R.id.selection_back)
        private var fromCache = false

        init {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            itemView.layoutParams =
                RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    itemView.resources.getDimensionPixelSize(R.dimen.font_list_item_height),
                )
            itemView.setOnClickListener(this@FontAdapter)
        }

        /**
         * Cached bitmaps are handed to HackBitmapFactory.free and the image cleared. Glide-loaded
         * rows have their request cleared instead. fromCache is reset so the next bind starts
         * fresh.
         */
        override fun onViewRecycled() {
            if (fromCache) {
                when (val drawable = imageView.drawable) {
                    is BitmapDrawable -> {
                        drawable.bitmap?.let {
                            HackBitmapFactory.free(it)
                            imageView.setImageResource(0)
                        }
                    }
                }
            } else if (asyncDiffer.currentList.getOrNull(adapterPosition)?.id == R.id.addon_installed) {
                requestManager.clear(imageView)
            }
            fromCache = false
        }

        /**
         * fromCache is set only on the cache path and is reset in onViewRecycled. The row lights
         * up when its pack id equals selectedPosition.
         */
        override fun bind(item: CustomFont?) {
            if (item == null) return
            itemView.id = item.id
            itemView.tag = adapterPosition
            itemView.setTag(R.id.custom_tag, item.packId)

            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            val uri = AppContextHolder.getPackageStore().getPreviewUri(item.packId)

            if (PreviewCache.instance.hasPreview(item.packId)) {
                fromCache = true
                imageView.setImageBitmap(PreviewCache.instance.getPreview(item.packId))
            } else {
                requestManager
                    .load(uri)
                    .listener(this)
                    .into(imageView)
            }
            selectionBack.isSelected = item.packId == selectedPosition
        }

        /**
         * Caches the decoded bitmap under the bound item's pack id unless the holder has lost its
         * position. Returning false lets Glide still set the drawable on the ImageView.
         */
        override fun onResourceReady(
            resource: Drawable,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean,
        ): Boolean {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            if (adapterPosition != RecyclerView.NO_POSITION) {
                val item = asyncDiffer.currentList[adapterPosition]
                PreviewCache.instance.putPreview(item.packId, (resource as BitmapDrawable).bitmap)
            }
            return false
        }

        /**
         * Returning false leaves failure handling to Glide's default behaviour.
         */
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean,
        ): Boolean = false
    }

    /**
     * Entry row for the user's own fonts; the icon is tinted with the theme accent colour. It
     * lights up when selectedPosition equals CustomFontsPack.ID.
     */
    inner class MyFontsViewHolder(
        itemView: View,
    ) : BaseViewHolder<CustomFont>(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.image_view)
        private val textView: TextView = itemView.findViewById(R.id.text_view)
        private val selectionBack: View = itemView.findViewById(R.id.selection_back)

        init {
            itemView.setOnClickListener(this@FontAdapter)
        }

        override fun bind(item: CustomFont?) {
            if (item == null) return
            itemView.id = item.id
            itemView.tag = adapterPosition
            itemView.setTag(R.id.custom_tag, item.packId)

            imageView.setImageResource(R.drawable.ic_my_fonts)
            val color = ThemeAttrUtils.getColor(itemView.context, R.attr.colorAccent)
            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color))
            textView.setText(R.string.my_fonts)
            selectionBack.isSelected = selectedPosition == CustomFontsPack.ID
        }
    }

    /**
     * Entry row for favorite fonts; it has no selection state.
     */
    inner class FavoritesViewHolder(
        itemView: View,
    ) : BaseViewHolder<CustomFont>(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.image_view)
        private val textView: TextView = itemView.findViewById(R.id.text_view)

        init {
            itemView.layoutParams =
                RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    itemView.resources.getDimensionPixelSize(R.dimen.font_list_item_height),
                )
            itemView.setOnClickListener(this@FontAdapter)
        }

        override fun bind(item: CustomFont?) {
            if (item == null) return
            itemView.id = item.id
            itemView.tag = adapterPosition
            itemView.setTag(R.id.custom_tag, item.packId)

            imageView.scaleType = ImageView.ScaleType.CENTER
            imageView.setImageResource(R.drawable.ic_font_favorite)

            textView.setText(R.string.favorites)
        }
    }

    /**
     * A regular font row: the sample text in the font's typeface, the font name, and a mark icon
     * shown while the font's id is in selectedIds.
     */
    inner class FontViewHolder(
        itemView: View,
    ) : BaseViewHolder<CustomFont>(itemView),
        View.OnLongClickListener {
        private val nameTextView: TextView = itemView.findViewById(R.id.text_view)
        private val fontNameView: TextView = itemView.findViewById(R.id.text_view_font_name)
        private val markView: ImageView = itemView.findViewById(R.id.mark_view)

        init {
            itemView.setOnClickListener(this@FontAdapter)
            itemView.setOnLongClickListener(this)
        }

        /**
         * The position tag feeds onClick, and the pack tag is read in onLongClick. Example name:
         * "OPEN SANS" is shown as "Open sans".
         */
        override fun bind(item: CustomFont?) {
            if (item == null) return
            itemView.id = item.id
            itemView.tag = adapterPosition
            itemView.setTag(R.id.custom_tag, item.packId)
            markView.visibility = if (selectedIds.contains(item.id)) View.VISIBLE else View.GONE

            nameTextView.text = textTemplate
            @Suppress("DEPRECATION")
            fontNameView.text = item.name.toLowerCase().capitalize()

            // Only the highlighted font is drawn bold in selectedColor; every other row is reset
            // to normal so recycled views do not keep a stale highlight.
            if (selectedFontId == item.id) {
                nameTextView.setTypeface(item.typeface, Typeface.BOLD)
                nameTextView.setTextColor(selectedColor)
            } else {
                nameTextView.setTypeface(item.typeface, Typeface.NORMAL)
                nameTextView.setTextColor(normalColor)
            }
        }

        override fun bindPayload(
            font: CustomFont?,
            payload: Any?,
        ) {
            // CLEAR_MARK hides the mark; SELECTION_PAYLOAD rebinds the row's highlight.
            if (payload == "CLEAR_MARK") {
                markView.visibility = View.GONE
            } else if (payload == "SELECTION_PAYLOAD") {
                bind(font)
            }
        }

        /**
         * Marking works only for fonts from CustomFontsPack.ID and only when a multiSelectListener
         * is set; otherwise false is returned. The first mark parks the highlight, and removing
         * the last mark restores it. Example: no marks, highlight 42, long-press 7 gives marks
         * {7}, listener true, pending 42. Long-pressing 7 again gives empty marks, listener false,
         * highlight 42.
         */
        override fun onLongClick(v: View): Boolean {
            // Relies on bind having stored the item's packId under custom_tag.
            val tag = v.getTag(R.id.custom_tag) as Int
            if (multiSelectListener != null && tag == CustomFontsPack.ID) {
                val inSelectionMode = selectedIds.isNotEmpty()
                if (selectedIds.contains(itemView.id)) {
                    selectedIds.remove(itemView.id)
                } else {
                    selectedIds.add(itemView.id)
                }
                val isSelectionMode = selectedIds.isNotEmpty()
                if (selectedIds.contains(itemView.id)) {
                    markView.visibility = View.VISIBLE
                } else {
                    markView.visibility = View.GONE
                }

                multiSelectListener!!.onMultiSelectModeChanged(isSelectionMode)

                // If marking starts while nothing is highlighted, nothing is parked; a later
                // applyPendingSelection then does nothing.
                if (!inSelectionMode && selectedFontId != -1) {
                    deferSelection()
                } else if (!isSelectionMode) {
                    applyPendingSelection()
                }
                return true
            }
            return false
        }
    }

    companion object {
        /**
         * Rows match by id only and their contents always count as equal, so submitList yields
         * inserts, removals and moves but no change events. Highlight and mark updates come from
         * the explicit notify calls instead.
         */
        private val diffCallback =
            object : DiffUtil.ItemCallback<CustomFont>() {
                override fun areItemsTheSame(
                    oldItem: CustomFont,
                    newItem: CustomFont,
                ): Boolean = oldItem.id == newItem.id

                override fun areContentsTheSame(
                    oldItem: CustomFont,
                    newItem: CustomFont,
                ): Boolean = true
            }

        /**
         * View-type codes returned by getItemViewType and handled in onCreateViewHolder; TYPE_FONT
         * is the fallback for any non-sentinel id.
         */
        private const val TYPE_FOOTER = 0
        private const val TYPE_FONT = 1
        private const val TYPE_BACK_BUTTON = 2
        private const val TYPE_FAVORITES = 3
        private const val TYPE_ADDON_INSTALLED = 4
        private const val TYPE_MY_FONTS = 5
    }
}
