/*
 * Shows fonts from StudioLib's project config in a two-column grid and lets the user preview,
 * favorite, import and remove fonts. Each call to displayFontPack rebuilds a FontListAdapter from
 * a fresh font list and carries the current selection over into it. Selections go to the host
 * activity through FontsListener, but only when the host implements that interface. The fields
 * packId, selectedId, fontList and recyclerViewState are shared by the click, key and update
 * handlers. onCreate must read the arguments before onViewCreated draws the first pack, and the
 * public update methods need the view to exist, because they use lateinit views and fontAdapter!!.
 */
package com.ixlevia.posters.ui.fragment

import app.ui.adapters.FontListAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.KeyEvent
import android.view.View
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.OnItemClickListener
import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.view.MaterialIntroView
import com.ixlevia.photostudio.data.CustomFont
import com.ixlevia.photostudio.utils.DeviceUtils
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.FontCatalog
import com.ixlevia.photostudio.utils.activity_result_api.PickFontHandler
import com.ixlevia.photostudio.visual.fragments.SimpleDialog
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.FontsLoadingActivity
import com.ixlevia.posters.utils.PosterFontManager as AppFontManager
import com.ixlevia.posters.utils.CenterLayoutManager
import com.ixlevia.posters.utils.showToast
import com.ixlevia.posters.viewmodel.EditorHelp
import com.ixlevia.posters.viewmodel.EditorHelpViewModel
import app.context.StudioLib
import app.ui.decor.GridItemDecoration
import intro.IntroListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID
import java.util.Vector

class FontsFragment : FragmentWithTopAdBanner(R.layout.fragment_fonts), OnItemClickListener,
    View.OnKeyListener, View.OnClickListener, FontListAdapter.MultiSelectListener {

    /**
     * Holds the list last submitted to the adapter. onItemClick indexes it by adapter position, so
     * it has to stay in step with the adapter's items.
     */
    private lateinit var fontList: Vector<CustomFont>
    /**
     * Holds the pack currently shown. Pack 0 is where the back key and back_button return to, and
     * -17 makes displayFontPack show allFonts instead of one category.
     */
    private var packId = 0
    /**
     * Holds the font id from the arguments, setSelectedId or updateFontFragment. onKey compares it
     * with the adapter's selection to decide whether to hand that font back to the host.
     */
    private var selectedId = 0
    /**
     * Holds the layout manager's scroll state, saved whenever a nonzero pack is shown and restored
     * when pack 0 is shown again. updateFontFragment clears it.
     */
    private var recyclerViewState: Parcelable? = null
    private var listener: FontsListener? = null
    private var fontAdapter: FontListAdapter? = null
    /**
     * Sample text passed to every adapter. It is set in onCreate only when arguments exist, so
     * displayFontPack throws if the fragment was created without them.
     */
    private lateinit var textTemplate: String
    /**
     * Passed unchanged with every onFontSelected call, so the host knows which column the font is
     * for.
     */
    private var isFontForSecondColumn = false

    private lateinit var recyclerView: RecyclerView
    private lateinit var favoriteButton: View
    private lateinit var group: Group
    private lateinit var removeBtn: View
    /**
     * Holds the last help overlay shown. onKey dismisses it before any other back handling while
     * it is visible.
     */
    private var materialIntroView: MaterialIntroView? = null

    /**
     * Opens a single-file document picker with request code 2001. On Oreo and later the URIs are
     * resolved directly, and on older systems they are turned into file paths first.
     */
    private val pickFont = PickFontHandler(this, 2001, isMultiSelect = false, openAsDocument = true) { uriList ->
        if (DeviceUtils.isAtLeastOreo()) {
            onAddCustomFontResult(uriList)
        } else {
            onAddCustomFontResultPreOreo(uriList)
        }
    }

    private val helpViewModel by activityViewModels<EditorHelpViewModel>()

    /**
     * The URIs are resolved on the IO dispatcher, and any URI without a font is dropped. Only the
     * first font found is applied. The job runs in the view's scope, so it is cancelled if the
     * view is destroyed first.
     */
    private fun onAddCustomFontResult(uris: List<Uri>) {
        viewLifecycleOwner.lifecycleScope.launch {
            val fonts = withContext(Dispatchers.IO) {
                uris.mapNotNull { StudioLib.getProjectConfig().getFontByUri(it) }
            }
            fonts.firstOrNull()?.let {
                onCustomFontAdded(it)
            }
        }
    }

    /**
     * Only real paths ending in the lower-case extensions pass the filter. For example "/x/a.ttf"
     * is kept, while "/x/a.TTF" and "/x/a.zip" are dropped.
     */
    private fun onAddCustomFontResultPreOreo(uris: List<Uri>) {
        val files = uris.asSequence().map { uri -> FileIOTools.getRealPath(uri) }.filter { path ->
            path.endsWith(TTF_EXT) || path.endsWith(OTF_EXT)
        }.map { path -> File(path) }.toList()
        onFileSelected(ArrayList(files))
    }

    /**
     * Callbacks to the hosting activity for selection, a repeated tap on the selected font,
     * removal of user fonts and a request to download fonts.
     */
    interface FontsListener {
        fun onFontSelected(font: CustomFont, isFontForSecondColumn: Boolean)

        fun onSelectedFontClicked()

        fun onUserFontsRemoved()

        fun onDownloadFontsRequested()
    }

    /**
     * If the host does not implement FontsListener, listener stays null and every callback is
     * skipped through the safe calls.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FontsListener) {
            listener = context
        }
    }

    /**
     * getString(...)!! throws if ARG_TEXT_TEMPLATE is missing. ARG_PACK_ID is read here, but
     * displayFontPack later overwrites packId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            packId = args.getInt(ARG_PACK_ID)
            selectedId = args.getInt(ARG_SELECTED_ID)
            textTemplate = args.getString(ARG_TEXT_TEMPLATE)!!
            isFontForSecondColumn = args.getBoolean(ARG_IS_FONT_FOR_SECOND_COLUMN, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The root view must be focusable and focused, or the key listener never receives the back
        // key.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.setOnKeyListener(this@FontsFragment)
        val selectedFont = StudioLib.getProjectConfig().getFontById(selectedId)
        view.findViewById<View>(R.id.download_fonts).setOnClickListener(this)
        favoriteButton = view.findViewById<View>(R.id.favorite)
        favoriteButton.setOnClickListener(this)
        favoriteButton.isSelected = selectedFont?.isFavorite ?: false
        view.findViewById<View>(R.id.custom_font).setOnClickListener(this)
        view.findViewById<View>(R.id.apply).setOnClickListener(this)
        group = view.findViewById(R.id.group)
        removeBtn = view.findViewById<View>(R.id.remove_btn).apply {
            visibility = View.GONE
            setOnClickListener(this@FontsFragment)
        }
        val gridSpacing = resources.getDimensionPixelSize(R.dimen.grid_spacing)
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = CenterLayoutManager(requireContext(), 2)
            addItemDecoration(GridItemDecoration(gridSpacing))
        }
        // newInstance stores a null selectedPackId as -1. In that case the grid opens on the
        // selected font's pack, or on pack 0 when that font is not found.
        val pack = arguments?.getInt(ARG_SELECTED_PACK_ID, -1)
        if (pack != null && pack != -1) {
            displayFontPack(pack)
        } else {
            displayFontPack(selectedFont?.pack ?: 0)
        }
        // The help is only queued here. showHelpForFonts observes the queue and shows the overlay.
        if (StudioLib.getRemoteConfig().getBoolean("HELP_FONTS")) {
            helpViewModel.enqueueHelp(EditorHelp("HELP_FONTS", TAG))
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    fun cancelFileSelection() {
    }

    /**
     * Looks up a font for each existing file on the IO dispatcher. Each found font replaces the
     * previous one, so the last existing file wins; if no file exists, nothing happens.
     */
    fun onFileSelected(files: ArrayList<File>) {
        var font: CustomFont? = null
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                files.forEach {
                    if (it.exists()) {
                        font = StudioLib.getProjectConfig().getFontByName(it.path)
                    }
                }
            }
            font?.let {
                onCustomFontAdded(it)
            }
        }
    }

    /**
     * fontAdapter must already exist. The selection is set on the old adapter first so that
     * displayFontPack copies it into the new favorites adapter.
     */
    internal fun onCustomFontAdded(font: CustomFont) {
        fontAdapter!!.setSelectedFont(font.id)
        listener?.onFontSelected(font, isFontForSecondColumn)
        displayFontPack(FontCatalog.favoriteCategoryId)
    }

    /**
     * filterAndSubmit runs before markedIds is read. Each marked font is removed from favorites
     * and made inactive, then the ids are cleared so the next multi-select starts empty. The list
     * is redrawn scrolled to the top unless the config is still loading, and the host is notified
     * either way.
     */
    private fun removeUserFonts() {
        fontAdapter?.let {
            it.filterAndSubmit()
            val removedIds = it.markedIds
            removedIds.forEach { id ->
                StudioLib.getProjectConfig().getFontById(id.toInt()).removeFromFavorite()
                StudioLib.getProjectConfig().setFontInactive(id.toInt())
            }
            removedIds.clear()
            if (!StudioLib.getProjectConfig().isLoading) {
                displayFontPack(0, true)
            }
            listener?.onUserFontsRemoved()
        }
    }

    /**
     * A value of -1 means nothing is selected, and then the stored id is left unchanged.
     */
    private fun saveLastSelectedFontName() {
        fontAdapter?.let {
            if (it.selectedId != -1) {
                StudioLib.getRemoteConfig().putInt("LAST_SELECTED_FONT_ID", it.selectedId)
            }
        }
    }

    private fun showAddFontDialog() {
        pickFont.pick()
    }

    /**
     * This is the second help step, started from the first overlay's target click. It returns
     * early if the fragment has meanwhile been removed.
     */
    private fun showDownloadedFontHelp(secondTargetView: View) {
        if (!isAdded) return
        materialIntroView = MaterialIntroView.Builder(requireActivity())
            .apply {
                setFocusGravity(FocusGravity.CENTER)
                setFocusType(Focus.MINIMUM)
                enableFadeAnimation(true)
                enableDotAnimation(true)
                setInfoText(getString(R.string.help_font_add_own_font))
                setTextColor(resources.getColor(R.color.textColor, null))
                setTarget(secondTargetView)
                setUsageId(UUID.randomUUID().toString())
                dismissOnTouch(true)
                setListener(
                    object : IntroListener {
                        override fun onTargetClick() =
                            helpViewModel.dismissHelp()

                        override fun onClose() =
                            helpViewModel.dismissHelp()
                    }
                )
            }
            .show()
    }

    /**
     * Dismissing the dialog always clears the multi-selection. Confirming also removes the marked
     * fonts and switches the remove button back to the normal group.
     */
    private fun showRemoveUserFontsDialog() {
        val dialog = SimpleDialog.newBuilder()
            .setTitle(R.string.warning)
            .setMessage(R.string.remove_all_items_confirmation)
            .setPositiveButton(R.string.remove)
            .setNegativeButton(R.string.cancel)
            .build()
            .setDismissListener {
                fontAdapter?.clearMultiSelection()
            }
            .setButtonsListener(object : SimpleDialog.ButtonsListener() {
                override fun onPositive() {
                    removeUserFonts()
                    onMultiSelectModeChanged(false)
                }
            })
        dialog.show(requireActivity())
    }

    /**
     * Display font pack fonts.
     *
     * @param packId a font pack to be displayed.
     */
    fun displayFontPack(packId: Int, scrollToTop: Boolean = false) {
        // Showing a nonzero pack saves the current list's scroll state. Going from pack 0 to 5
        // saves pack 0's position, and a later 5 to 7 overwrites it with pack 5's. Showing pack 0
        // restores whatever was saved last.
        if (packId != 0) {
            recyclerViewState = recyclerView.layoutManager?.onSaveInstanceState()
        } else if (recyclerViewState != null) {
            recyclerView.layoutManager?.onRestoreInstanceState(recyclerViewState)
        }
        this.packId = packId

        // -17 is the favorites pack
        fontList = if (packId == -17) {
            StudioLib.getProjectConfig().allFonts
        } else {
            StudioLib.getProjectConfig().getFontsForCategory(packId)
        }

        // Uses the old adapter's selection so a pack switch keeps the highlighted font. The first
        // adapter falls back to the selectedId field.
        val selectedId = fontAdapter?.selectedId ?: selectedId
        val adapter = FontListAdapter(requireContext(), textTemplate, selectedId, packId).apply {
            recyclerView.adapter = this
            setOnItemClickListener(this@FontsFragment)
            // Only the favorites category lets the adapter report multi-select mode, which is what
            // shows the remove button.
            if (packId == FontCatalog.favoriteCategoryId) {
                multiSelectListener = this@FontsFragment
            }
            submitItems(fontList)
        }

        val position = adapter.findSelectedPosition()
        // Scrolls to the top only when asked to, when the selected font is in this list, and when
        // there is no saved state to restore or a nonzero pack is shown.
        if (scrollToTop && position != -1 && (recyclerViewState == null || packId != 0)) {
            recyclerView.scrollToPosition(0) // resume from start
        }
        fontAdapter = adapter
    }

    /**
     * Control items are recognised by their id, and any other id is a font id. The click is always
     * consumed.
     */
    override fun onItemClick(adapter: RecyclerView.Adapter<*>, view: View, position: Int, id: Long): Boolean {
        val value = id.toInt()
        when {
            value == R.id.user_fonts -> {
                // With no fonts in the favorites category, the file picker opens instead of an
                // empty list.
                if (StudioLib.getProjectConfig().getFontsForCategory(FontCatalog.favoriteCategoryId).isEmpty()) {
                    showAddFontDialog()
                    return true
                } else {
                    displayFontPack(FontCatalog.favoriteCategoryId)
                }
            }

            value == R.id.back_button -> displayFontPack(0)
            value == R.id.addon_installed -> {
                // The pack id is kept in the view's custom_tag, and the cast throws if it is
                // missing.
                val tag: Int = view.getTag(R.id.custom_tag) as Int
                displayFontPack(tag)
            }

            value == R.id.more_favorite -> displayFontPack(-17)
            else -> {
                recyclerView.smoothScrollToPosition(position)
                val fontAdapter = fontAdapter!!
                // Tapping a different font selects and previews it and updates the favorite
                // toggle. Tapping the already selected font saves it and reports the repeat tap.
                if (fontAdapter.selectedId != value) {
                    fontAdapter.setSelectedFont(value)
                    listener?.onFontSelected(fontList[position], isFontForSecondColumn)
                    favoriteButton.isSelected = fontList[position].isFavorite

                } else {
                    saveLastSelectedFontName()
                    listener?.onSelectedFontClicked()
                }
            }
        }
        return true
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Back is handled in order: visible help overlay, then active multi-selection, then
        // leaving a pack for pack 0. Only then does the host get the original font back if the
        // selection changed, and false lets the back press continue.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            materialIntroView?.let {
                if (it.visibility == View.VISIBLE) {
                    it.dismiss()
                    return true
                }
            }
            if (fontAdapter != null && fontAdapter!!.clearMultiSelection()) return true
            if (packId != 0) {
                displayFontPack(0)
                return true
            } else if (fontAdapter!!.selectedId != selectedId) {
                listener?.onFontSelected(StudioLib.getProjectConfig().getFontById(selectedId), isFontForSecondColumn)
            }
        }
        return false
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.apply -> {
                saveLastSelectedFontName()
                activity?.onBackPressed()
            }

            R.id.custom_font -> showAddFontDialog()
            R.id.download_fonts -> {
                listener?.onDownloadFontsRequested()
                val intent = Intent(activity, FontsLoadingActivity::class.java)
                // Request code 110 goes through the activity, so the activity receives the result.
                activity?.startActivityForResult(intent, 110)
            }

            // Adding a favorite unmarks the font for removal, and removing one marks it. The cast
            // requires the project config to be a PosterFontManager.
            R.id.favorite -> {
                val fontId = fontAdapter!!.selectedId
                val font = StudioLib.getProjectConfig().getFontById(fontId) ?: return
                if (!font.isFavorite) {
                    (StudioLib.getProjectConfig() as AppFontManager).unmarkForRemoval(font.id)
                    font.addToFavorite()
                    favoriteButton.isSelected = true

                    requireContext().showToast(R.string.item_added_favorites)
                } else {
                    (StudioLib.getProjectConfig() as AppFontManager).markForRemoval(font.id)
                    font.removeFromFavorite()
                    favoriteButton.isSelected = false

                    requireContext().showToast(R.string.item_removed_favorites)
                }
                // On pack -17 the list is redrawn, or replaced by pack 0 when hasFonts is false.
                // On pack 0 it is redrawn when the favorite item and the favorites state no longer
                // agree.
                if (packId == -17) {
                    if (StudioLib.getProjectConfig().hasFonts()) {
                        displayFontPack(-17)
                    } else {
                        displayFontPack(0)
                    }
                } else if (packId == 0) {
                    if (font.isFavorite && !fontAdapter!!.hasFavoriteItem()) {
                        displayFontPack(0)
                    } else if (!StudioLib.getProjectConfig().hasFonts() && fontAdapter!!.hasFavoriteItem()) {
                        displayFontPack(0)
                    }
                }
            }

            R.id.remove_btn -> showRemoveUserFontsDialog()
            else -> {}
        }
    }

    override fun onMultiSelectModeChanged(isEnabled: Boolean) {
        // INVISIBLE keeps the group's space in the layout, so the remove button appears without
        // shifting the other views.
        group.visibility = if (isEnabled) View.INVISIBLE else View.VISIBLE
        removeBtn.visibility = if (isEnabled) View.VISIBLE else View.GONE
    }

    /**
     * Set selected font id.
     *
     * @param id an id of the selected font.
     */
    fun setSelectedId(id: Int) {
        // Must be called after onViewCreated, because fontAdapter!! and favoriteButton are needed.
        selectedId = id
        fontAdapter!!.setSelectedFont(id)
        val selectedFont = StudioLib.getProjectConfig().getFontById(selectedId)
        favoriteButton.isSelected = selectedFont?.isFavorite ?: false
    }

    fun showHelpForFonts() {
        if (!StudioLib.getRemoteConfig().getBoolean("HELP_FONTS")) return

        // The observer is tied to the view's lifecycle and reacts only to the entry queued with
        // the same key and TAG.
        helpViewModel.getDebouncedHelp().observe(viewLifecycleOwner) { help ->
            help ?: return@observe
            if (help.key == "HELP_FONTS" && help.tag == TAG) {
                showHelpForFonts(requireView())
            }
        }
    }

    fun updateFontFragment(selectedId: Int) {
        val selectedFont = StudioLib.getProjectConfig().getFontById(selectedId)
        favoriteButton.isSelected = selectedFont?.isFavorite ?: false
        // On a concrete pack the list is kept and only the selection moves. A pack id of 0 or less
        // counts as available, so -3 is kept while an unavailable 12 falls through. Pack 0, pack
        // -17 and unavailable packs are rebuilt as pack 0 without any saved scroll state.
        if (packId != 0 && packId != -17 &&
            (packId <= 0 || StudioLib.getPacksStore().isPackAvailable(packId))) {

            fontAdapter?.apply {
                this@FontsFragment.selectedId = selectedId
                setSelectedFont(selectedId)
                val position = findSelectedPosition()
                if (position != -1) {
                    recyclerView.scrollToPosition(position)
                }
            }
        } else {
            this.selectedId = selectedId
            fontAdapter?.setSelectedFont(selectedId)
            recyclerViewState = null
            displayFontPack(0)
        }
    }

    private fun showHelpForFonts(view: View) {
        // The remote flag is cleared first, so this help is shown once. A tap on its target chains
        // to the custom-font help.
        StudioLib.getRemoteConfig().putBoolean("HELP_FONTS", false)

        materialIntroView = MaterialIntroView.Builder(requireActivity())
            .apply {
                setFocusGravity(FocusGravity.CENTER)
                setFocusType(Focus.MINIMUM)
                enableFadeAnimation(true)
                enableDotAnimation(true)
                setInfoText(getString(R.string.help_font_download_packages))
                setTextColor(resources.getColor(R.color.textColor, null))
                setTarget(view.findViewById<View>(R.id.download_fonts))
                setUsageId(UUID.randomUUID().toString())
                setListener(
                    object : IntroListener {
                        override fun onTargetClick() =
                            showDownloadedFontHelp(view.findViewById<View>(R.id.custom_font))

                        override fun onClose() = Unit
                    }
                )
                dismissOnTouch(true)
            }
            .show()
    }

    companion object {

        const val TAG = "FontsFragment"

        private const val OTF_EXT = ".otf"
        private const val TTF_EXT = ".ttf"

        const val ARG_PACK_ID = "ARG_PACK_ID"
        const val ARG_SELECTED_ID = "ARG_SELECTED_ID"
        const val ARG_SELECTED_PACK_ID = "ARG_SELECTED_PACK_ID"
        const val ARG_TEXT_TEMPLATE = "ARG_TEXT_TEMPLATE"
        const val ARG_IS_FONT_FOR_SECOND_COLUMN = "ARG_IS_FONT_FOR_SECOND_COLUMN"

        /**
         * Builds the argument bundle that onCreate and onViewCreated read. A null selectedPackId
         * is stored as -1.
         */
        @JvmStatic
        fun newInstance(
            packId: Int, selectedId: Int,
            textTemplate: String, selectedPackId: Int?,
            isFontForSecondColumn: Boolean
        ): FontsFragment {
            val fragment = FontsFragment()
            val bundle = Bundle()
            bundle.putInt(ARG_PACK_ID, packId)
            bundle.putInt(ARG_SELECTED_ID, selectedId)
            bundle.putInt(ARG_SELECTED_PACK_ID, selectedPackId ?: -1)
            bundle.putBoolean("ARG_SHOW_AD_BANNER", true)
            bundle.putString(ARG_TEXT_TEMPLATE, textTemplate)
            bundle.putBoolean(ARG_IS_FONT_FOR_SECOND_COLUMN, isFontForSecondColumn)
            fragment.arguments = bundle
            return fragment
        }
    }
}
