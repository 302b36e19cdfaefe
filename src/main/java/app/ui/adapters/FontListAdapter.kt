/*
 * A RecyclerView adapter that lists fonts, each drawn in its own typeface with a shared template
 * text, together with header rows (back button, user fonts, favorites, installed pack previews)
 * and a trailing footer spacer. Lists enter through submitItems, which adds the headers and footer
 * and hands the result to an AsyncListDiffer keyed on font id. getItemViewType maps the special
 * ids to holder types. selectedId highlights one font and selectedIndex highlights one category
 * row. Long-pressing favorite-category fonts marks them for multi-select; while any are marked,
 * the selection is parked in pendingSelectedId and restored when marking ends.
 */
package app.ui.adapters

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
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.utils.ImagePreviewCache
import com.ixlevia.photostudio.utils.FontCatalog
import com.ixlevia.photostudio.utils.HackBitmapFactory
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.posters.R
import app.context.StudioLib
import app.miniature.ListItemViewHolder
import app.ui.callbacks.OnItemClickListener

import java.util.ArrayList
import java.util.Locale

/**
 * Every clickable holder routes its taps through this adapter's onClick, which reads the view id
 * and the position tag set during bind.
 */
class FontListAdapter(context: Context, template: String, selectedId: Int, private val packId: Int) : RecyclerView.Adapter<ListItemViewHolder<CustomFont>>(), View.OnClickListener {
    private var listener: OnItemClickListener? = null
    /**
     * Told true or false as multi-select marking starts or ends.
     */
    var multiSelectListener: MultiSelectListener? = null

    /**
     * Sample text shown in each font row's own typeface.
     */
    var template: String
        private set
    private val fontColor: Int
    private val fontColorSelected: Int
    private val inflater: LayoutInflater
    /**
     * Glide requests for pack previews skip the disk cache, run at low priority and are not
     * animated.
     */
    private val glideManager: RequestManager

    /**
     * -1 means no font is highlighted; it is also forced to -1 while fonts are marked.
     */
    var selectedId: Int = -1
        private set
    // Selection hidden while fonts are marked, restored when marking ends
    private var pendingSelectedId = -1
    /**
     * Owns the displayed list; every read goes through differ.currentList, so positions reflect
     * the last committed list.
     */
    private val differ = AsyncListDiffer(this, diffCallback)
    /**
     * Ids of the fonts marked in multi-select, in the order they were marked.
     */
    val markedIds = mutableListOf<Int>()

    /**
     * Category id whose header row is highlighted, compared against item.pack; -1 highlights none.
     */
    private var selectedIndex = -1

    init {
        this.template = template
        fontColor = ContextCompat.getColor(context, R.color.fontColor)
        fontColorSelected = ContextCompat.getColor(context, R.color.fontColorSelected)
        inflater = LayoutInflater.from(context)
        glideManager = Glide.with(context)
            .applyDefaultRequestOptions(RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .priority(Priority.LOW)
                .dontAnimate())
        // A selectedId of 0 means no choice was passed in, so the default font id is read from
        // remote config.
        this.selectedId = if (selectedId == 0) StudioLib.getRemoteConfig().getInt("TEXT_EDITOR_FONT_ID") else selectedId
    }

    fun getSelectedIndex(): Int {
        return selectedIndex
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    /**
     * Each installed pack of type 8 is inserted at index 0, so the final order is the reverse of
     * the store's: packs A, B end up as B, A.
     */
    private fun addFavoritesItems(list: MutableList<CustomFont>) {
        val ids = StudioLib.getPacksStore().getPacksOfType(8)
        for (id in ids) {
            if (id != null && id.isInstalled()) {
                list.add(0, CustomFont(null, R.id.addon_installed, id.packId))
            }
        }
    }

    /**
     * Linear scan of the committed list; returns -1 when the id is absent.
     */
    private fun indexOfFontId(id: Int): Int {
        for ((i, curr) in differ.currentList.withIndex()) {
            if (curr.id == id) {
                return i
            }
        }
        return -1
    }

    /**
     * Items that filterAndSubmit strips out: the back button, the footer and any marked font.
     */
    private fun isFixedItem(font: CustomFont): Boolean {
        return font.id == R.id.back_button || markedIds.contains(font.id) || font.id == R.id.footer
    }

    /**
     * Does nothing when no selection is parked; otherwise restores it and rebinds every row with
     * the selection payload instead of a full rebind.
     */
    private fun commitDeferredSelection() {
        if (pendingSelectedId != -1) {
            selectedId = pendingSelectedId
            pendingSelectedId = -1
            notifyItemRangeChanged(0, itemCount, SELECTION_PAYLOAD)
        }
    }
    /**
     * Parks the current selection so no font row shows as selected while marking is active.
     */
    private fun deferSelectionNow() {
        pendingSelectedId = selectedId
        selectedId = -1
        notifyItemRangeChanged(0, itemCount, SELECTION_PAYLOAD)
    }

    /**
     * Mutates the given list. For the root list (packId 0) the resulting head is user fonts, then
     * favorites if the project has fonts, then installed packs; inside a pack, a back button is
     * prepended only if an equal CustomFont is not already present.
     */
    private fun addHeaderItems(list: MutableList<CustomFont>) {
        if (packId == 0) {
            addFavoritesItems(list)
            if (StudioLib.getProjectConfig().hasFonts()) {
                list.add(0, CustomFont(null, R.id.more_favorite, 0))
            }
            list.add(0, CustomFont(null, R.id.user_fonts, 0))
            // The selected font's category decides which header row is highlighted; category 0
            // maps to -1, so no row is highlighted.
            selectedIndex = StudioLib.getProjectConfig().getCategoryOfFont(selectedId)
            if (selectedIndex == 0) {
                selectedIndex = -1
            }
        } else if (list.indexOf(CustomFont(null, R.id.back_button, 0)) == -1) {
            list.add(0, CustomFont(null, R.id.back_button, 0))
        }
    }

    /**
     * Returns true only when marks existed. The CLEAR_MARK notify hides mark icons before the ids
     * are cleared, then the parked selection returns and the listener is told marking ended.
     */
    fun clearMultiSelection(): Boolean {
        if (markedIds.isNotEmpty()) {
            notifyItemRangeChanged(0, itemCount, CLEAR_MARK)
            markedIds.clear()
            commitDeferredSelection()
            multiSelectListener?.onMultiSelectModeChanged(false)
            return true
        }
        return false
    }

    /**
     * Same scan as indexOfFontId, applied to selectedId.
     */
    fun findSelectedPosition(): Int {
        for (i in 0 until differ.currentList.size) {
            if (differ.currentList[i].id == selectedId) {
                return i
            }
        }
        return -1
    }

    fun hasFavoriteItem(): Boolean {
        for (item in differ.currentList) {
            if (item.id == R.id.more_favorite) {
                return true
            }
        }
        return false
    }

    override fun onBindViewHolder(holder: ListItemViewHolder<CustomFont>, position: Int) {
        val item = differ.currentList.getOrNull(position)
        holder.bind(item)
    }

    /**
     * With payloads, each one is applied as a partial bind; with none, the full bind runs.
     */
    override fun onBindViewHolder(holder: ListItemViewHolder<CustomFont>, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            val item = differ.currentList.getOrNull(position)
            for (obj in payloads) {
                holder.bindWithPayload(item, obj)
            }
        }
    }

    /**
     * View types match getItemViewType: 0 footer, 2 back, 3 favorites, 4 pack preview, 5 my fonts,
     * anything else a font row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemViewHolder<CustomFont> {
        val context = parent.context
        return when (viewType) {
            0 -> FooterHolder(View(context))
            2 -> BackButtonHolder(inflater.inflate(R.layout.item_image, parent, false))
            3 -> FavoritesHolder(inflater.inflate(R.layout.item_font_list_view, parent, false))
            4 -> FontImageHolder(inflater.inflate(R.layout.item_image, parent, false))
            5 -> MyFontsHolder(inflater.inflate(R.layout.item_font_list_view, parent, false))
            else -> FontNameHolder(inflater.inflate(R.layout.font_layout, parent, false))
        }
    }

    /**
     * Rebuilds the list from what is shown, dropping marked fonts along with the fixed rows; the
     * back button and footer are added again by submitItems. The parked selection is restored only
     * after the diff is committed.
     */
    fun filterAndSubmit() {
        val filter = ArrayList<CustomFont>(differ.currentList)
        filter.removeAll { item ->
            isFixedItem(item)
        }
        val runnable = Runnable {
            commitDeferredSelection()
        }
        submitItems(filter, runnable)
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    /**
     * Font rows fall to type 1; only the special header and footer ids get their own types.
     */
    override fun getItemViewType(position: Int) = when (differ.currentList[position].id) {
        R.id.addon_installed -> 4
        R.id.back_button -> 2
        R.id.footer -> 0
        R.id.more_favorite -> 3
        R.id.user_fonts -> 5
        else -> 1
    }

    /**
     * The caller's list is modified in place. The footer is appended once, at the end.
     */
    fun submitItems(list: MutableList<CustomFont>, commitCallback: Runnable? = null) {
        addHeaderItems(list)
        if (list.indexOf(CustomFont(null, R.id.footer, 0)) == -1) {
            list.add(CustomFont(null, R.id.footer, 0))
        }
        // commitCallback runs after the new list has been committed.
        differ.submitList(list, commitCallback)
    }

    /**
     * Both indexes are looked up before selectedId changes so the old row can still be found, then
     * both rows are rebound.
     */
    fun setSelectedFont(id: Int) {
        val newIndex = indexOfFontId(id)
        val oldIndex = indexOfFontId(selectedId)
        selectedId = id
        
        if (newIndex > -1) {
            notifyItemChanged(newIndex)
        }

        if (oldIndex > -1) {
            notifyItemChanged(oldIndex)
        }
        
        // A category change resets selectedIndex to -1 and refreshes every row. For example, with
        // selectedIndex 3 and a new font in category 5, selectedIndex becomes -1 and no category
        // row stays highlighted.
        if (selectedIndex != StudioLib.getProjectConfig().getCategoryOfFont(selectedId)) {
            selectedIndex = -1
            notifyDataSetChanged()
        }
    }

    /**
     * With no marks, the click is forwarded with the position tag (0 if none is set) and the view
     * id as the item id. While marking, the back button ends the mode and is forwarded, and any
     * other tap is turned into a long click so it toggles the mark.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (markedIds.isEmpty()) {
            val position = v.tag as? Int ?: 0
            listener?.onItemClick(this, v, position, v.id.toLong())
        } else if (id == R.id.back_button) {
            multiSelectListener?.onMultiSelectModeChanged(false)
            val position = v.tag as? Int ?: 0
            listener?.onItemClick(this, v, position, v.id.toLong())
        } else {
            v.performLongClick()
        }
    }

    /**
     * Tells the listener marking has ended; markedIds itself is left as it is.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        if (markedIds.isNotEmpty()) {
            multiSelectListener?.onMultiSelectModeChanged(false)
        }
    }

    /**
     * Sets no position tag, so its clicks reach the listener with position 0.
     */
    inner class BackButtonHolder(itemView: View) : ListItemViewHolder<CustomFont>(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.image_view)

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemView.resources.getDimensionPixelSize(R.dimen.font_list_item_height))
            itemView.setOnClickListener(this@FontListAdapter)
        }

        override fun bind(item: CustomFont?) {
            item ?: return
            itemView.id = item.id
            imageView.scaleType = ImageView.ScaleType.CENTER
            imageView.setImageResource(R.drawable.lib_ic_back)
        }
    }

    inner class FavoritesHolder(itemView: View) : ListItemViewHolder<CustomFont>(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.image_view)
        private val textView: TextView = itemView.findViewById(R.id.text_view)

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemView.resources.getDimensionPixelSize(R.dimen.font_list_item_height))
            itemView.setOnClickListener(this@FontListAdapter)
        }

        override fun bind(item: CustomFont?) {
            item ?: return
            itemView.id = item.id
            // The position tag feeds onClick; custom_tag carries the item's pack for click
            // handlers.
            itemView.setTag(absoluteAdapterPosition)
            itemView.setTag(R.id.custom_tag, item.pack)
            imageView.scaleType = ImageView.ScaleType.CENTER
            imageView.setImageResource(R.drawable.ic_font_favorite)
            textView.setText(R.string.favorites)
        }
    }

    /**
     * The pack preview comes from ImagePreviewCache when present, otherwise from Glide. A
     * successful Glide load is stored in the cache, so later binds of that pack take the cached
     * path.
     */
    inner class FontImageHolder(itemView: View) : ListItemViewHolder<CustomFont>(itemView), RequestListener<Drawable> {
        private val imageView: ImageView = itemView.findViewById(R.id.image_view)
        private val selectionBack: View = itemView.findViewById(R.id.selection_back)
        /**
         * True when the preview came from the cache; unbind uses it to choose between freeing the
         * bitmap and clearing the Glide request.
         */
        private var bitmapLoaded = false

        init {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemView.resources.getDimensionPixelSize(R.dimen.font_list_item_height))
            itemView.setOnClickListener(this@FontListAdapter)
        }

        /**
         * A cached bitmap is released through HackBitmapFactory and the image is cleared. An image
         * loaded through Glide is cleared through Glide instead.
         */
        override fun unbind() {
            if (bitmapLoaded) {
                if (imageView.drawable is BitmapDrawable) {
                    val bitmap = (imageView.drawable as BitmapDrawable).bitmap
                    if (bitmap != null) {
                        HackBitmapFactory.free(bitmap)
                        imageView.setImageResource(0)
                    }
                }
            } else if (differ.currentList[absoluteAdapterPosition].id == R.id.addon_installed) {
                glideManager.clear(imageView)
            }
            bitmapLoaded = false
        }

        override fun bind(item: CustomFont?) {
            item ?: return
            itemView.id = item.id
            itemView.setTag(absoluteAdapterPosition)
            itemView.setTag(R.id.custom_tag, item.pack)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            val drawable = StudioLib.getPacksStore().getPackUri(item.pack)
            val containsPack = ImagePreviewCache.getInstance().containsPack(item.pack)
            if (containsPack) {
                bitmapLoaded = true
                val bmp = ImagePreviewCache.getInstance().getPackBitmap(item.pack)
                imageView.setImageBitmap(bmp)
            } else {
                glideManager.load(drawable).listener(this).into(imageView)
            }
            // Highlighted when this pack is the selected font's category.
            selectionBack.isSelected = item.pack == selectedIndex
        }

        /**
         * Returning false leaves failure handling to Glide.
         */
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            return false
        }

        /**
         * Caches the loaded bitmap under the item's pack, but only while the holder still has a
         * position. Returning false lets Glide still set the drawable.
         */
        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            if (absoluteAdapterPosition != -1) {
                val item = differ.currentList[absoluteAdapterPosition]
                ImagePreviewCache.getInstance().putPackBitmap(item.pack, (resource as BitmapDrawable).bitmap)
            }
            return false
        }
    }

    /**
     * Font row that handles long clicks itself to toggle multi-select marks.
     */
    inner class FontNameHolder(itemView: View) : ListItemViewHolder<CustomFont>(itemView), View.OnLongClickListener {
        private val textView: TextView = itemView.findViewById(R.id.text_view)
        private val nameTextView: TextView = itemView.findViewById(R.id.text_view_font_name)
        private val markView: ImageView = itemView.findViewById(R.id.mark_view)

        init {
            itemView.setOnClickListener(this@FontListAdapter)
            itemView.setOnLongClickListener(this)
        }

        override fun bind(item: CustomFont?) {
            item ?: return
            itemView.id = item.id
            itemView.setTag(absoluteAdapterPosition)
            itemView.setTag(R.id.custom_tag, item.pack)
            textView.text = template
            // displayName falls back to fileName, and the result is lowercased with only its first
            // character uppercased: "ROBOTO BOLD" becomes "Roboto bold".
            nameTextView.text = (item.displayName ?: item.fileName).lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
            markView.visibility = if (markedIds.contains(item.id)) View.VISIBLE else View.GONE
            // The selected font is drawn bold in the selected color; all others are drawn normal
            // in the regular color.
            if (selectedId == item.id) {
                textView.setTypeface(item.typeface, Typeface.BOLD)
                textView.setTextColor(fontColorSelected)
            } else {
                textView.setTypeface(item.typeface, Typeface.NORMAL)
                textView.setTextColor(fontColor)
            }
        }

        /**
         * CLEAR_MARK only hides the mark icon; SELECTION_PAYLOAD does a full rebind; other
         * payloads are ignored.
         */
        override fun bindWithPayload(item: CustomFont?, payload: Any?) {
            if (payload == CLEAR_MARK) {
                markView.visibility = View.GONE
            } else if (payload == SELECTION_PAYLOAD) {
                bind(item)
            }
        }

        // Only fonts of this category can be marked for multi-select
        override fun onLongClick(v: View): Boolean {
            // The pack set as custom_tag in bind.
            val packId = v.getTag(R.id.custom_tag) as Int
            multiSelectListener?.let { multiSelectListener ->
                if (packId == FontCatalog.favoriteCategoryId) {
                    // Toggles this font's mark. The emptiness of markedIds before and after
                    // decides whether the selection is parked or restored.
                    val markedIdsEmptyBefore = markedIds.isEmpty()
                    if (markedIds.contains(itemView.id)) {
                        markedIds.remove(itemView.id)
                    } else {
                        markedIds.add(itemView.id)
                    }
                    val markedIdsEmptyAfter = markedIds.isEmpty()
                    val markedIdsNotEmtpy = !markedIdsEmptyAfter
                    markView.visibility = if (markedIds.contains(itemView.id)) View.VISIBLE else View.GONE
                    multiSelectListener.onMultiSelectModeChanged(markedIdsNotEmtpy)
                    // The first mark parks the selection and removing the last mark restores it.
                    // With selectedId 12, marking font 7 gives markedIds [7], pendingSelectedId 12
                    // and selectedId -1; unmarking 7 sets selectedId back to 12.
                    if (markedIdsEmptyBefore && selectedId != -1) {
                        deferSelectionNow()
                    } else if (markedIdsEmptyAfter) {
                        commitDeferredSelection()
                    }
                    // Consumes the long press. It returns false when no listener is set or the
                    // font is in another category.
                    return true
                }
            }
            return false
        }
    }

    /**
     * Blank spacer of footer height; its empty click handler takes the taps.
     */
    inner class FooterHolder(itemView: View) : ListItemViewHolder<CustomFont>(itemView), View.OnClickListener {
        init {
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemView.resources.getDimensionPixelSize(R.dimen.font_footer_height))
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {}
    }

    interface MultiSelectListener {
        fun onMultiSelectModeChanged(isEnabled: Boolean)
    }

    /**
     * Highlighted when the favorite category is the selected one; its icon is tinted with the
     * theme accent color.
     */
    inner class MyFontsHolder(itemView: View) : ListItemViewHolder<CustomFont>(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.image_view)
        private val textView: TextView = itemView.findViewById(R.id.text_view)
        private val selectionBack: View = itemView.findViewById(R.id.selection_back)

        init {
            itemView.setOnClickListener(this@FontListAdapter)
        }

        override fun bind(item: CustomFont?) {
            item ?: return
            itemView.id = item.id
            itemView.setTag(absoluteAdapterPosition)
            itemView.setTag(R.id.custom_tag, item.pack)
            imageView.setImageResource(R.drawable.ic_my_fonts)
            val colorFilter = ResourceUtils.getThemeColor(itemView.context, R.attr.colorAccent)
            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(colorFilter))
            textView.setText(R.string.my_fonts)
            selectionBack.isSelected = selectedIndex == FontCatalog.favoriteCategoryId
        }
    }

    companion object {
        /**
         * Payload markers passed to notifyItemRangeChanged for partial rebinds.
         */
        private const val CLEAR_MARK = "CLEAR_MARK"
        private const val SELECTION_PAYLOAD = "SELECTION_PAYLOAD"

        /**
         * Items match by id, and their contents always count as unchanged. The diff therefore only
         * inserts, removes and moves rows; visual updates come from explicit notify calls.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<CustomFont>() {
            override fun areContentsTheSame(oldItem: CustomFont, newItem: CustomFont): Boolean {
                return true
            }

            override fun areItemsTheSame(oldItem: CustomFont, newItem: CustomFont): Boolean {
                return oldItem.id == newItem.id
            }
        }
    }
}
