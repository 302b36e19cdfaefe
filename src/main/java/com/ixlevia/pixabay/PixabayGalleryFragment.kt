package com.ixlevia.pixabay

import com.ixlevia.posters.R
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.chip.Chip
import com.ixlevia.pixabay.fragment.RecentImageFragment
import com.ixlevia.pixabay.fragment.SelectImageFragment
import com.ixlevia.pixabay.viewmodel.PixabayViewModel
import androidx.activity.result.contract.ActivityResultContracts
import databinding.PixabayGalleryBinding

/**
 * A [androidx.fragment.app.Fragment] that represents an image gallery from the Pixabay API.
 * Users can search for images by tags or browse pre-defined/recently used tags.
 * The fragment provides callbacks to notify listeners of user interactions.
 */
class PixabayGalleryFragment : Fragment() {
    private lateinit var viewModelPixabay: PixabayViewModel

    private var _binding: PixabayGalleryBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; at any other time this throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Registering in a field initializer makes this happen before the fragment is created, as
     * registration requires. Results are ignored unless the code is RESULT_OK and data is present.
     */
    private val addTagActivityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let { data ->
                    onAddTagResult(data)
                }
            }
        }

    /**
     * A [PixabayEventListener] callback to receive events from the gallery.
     * This listener can be set either by the parent fragment or the parent activity.
     * The fragment will prioritize the parent fragment as the listener.
     */
    var pixabayGalleryListener: PixabayEventListener? = null

    /**
     * A [TagSelectionListener] callback to receive notifications when a tag is selected.
     * This listener can be set either by the parent fragment or the parent activity.
     * The fragment will prioritize the parent fragment as the listener.
     */
    var pixabaySelectTagListener: TagSelectionListener? = null

    private val menuProvider =
        object : MenuProvider {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                if (menuItem.itemId == R.id.addTagItem) {
                    showAddTag()
                    return true
                }

                if (menuItem.itemId == android.R.id.home) {
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    return true
                }

                return false
            }

            override fun onCreateMenu(
                menu: Menu,
                menuInflater: MenuInflater,
            ) {
                // Clearing first leaves only this menu's items, even if the menu already held
                // others.
                menu.clear()
                menuInflater.inflate(R.menu.pxb_add_tag_menu, menu)
            }
        }

    @ColorInt
    private fun Context.getRecentChipBackgroundColor(): Int {
        @ColorInt
        val baseColor = ContextCompat.getColor(this, R.color.pxb_bg_purple)

        val chipStyleResId = getChipStyleResId(this)
        // A theme without pxbChipStyle falls back to the plain purple color.
        if (chipStyleResId == Resources.ID_NULL) {
            return baseColor
        }

        val chipStyledAttributes =
            obtainStyledAttributes(
                chipStyleResId,
                intArrayOf(R.attr.pxbChipBackgroundColor),
            )
        // If the chip style lacks pxbChipBackgroundColor, the purple color is used.
        val color = chipStyledAttributes.getColor(0, baseColor)
        // Each TypedArray is recycled exactly once, after its value has been read.
        chipStyledAttributes.recycle()

        return color
    }

    @StyleRes
    private fun getChipStyleResId(context: Context): Int {
        val styledAttributes = context.obtainStyledAttributes(intArrayOf(R.attr.pxbChipStyle))
        @StyleRes val resourceId = styledAttributes.getResourceId(0, Resources.ID_NULL)
        styledAttributes.recycle()

        return resourceId
    }

    /**
     * Retrieves the Pixabay API key from the fragment's arguments.
     * This key is essential for making API requests to Pixabay.
     *
     * @return The API key as a string.
     */
    private val apiKeyFromArgs: String
        get() = requireArguments().getString(ARG_API_KEY, "")

    /**
     * Determines whether the back icon should be shown.
     * Requires the fragment to be attached to an activity.
     *
     * @return always `true`.
     */
    private val isShowBackIcon: Boolean
        get() {
            // requireActivity throws IllegalStateException when detached; once attached, the value
            // is always true.
            requireActivity()
            return true
        }

    /**
     * A listener set from outside is kept. Otherwise the parent fragment takes priority over the
     * host context. parentFragment is null when this fragment sits directly in an activity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (pixabayGalleryListener == null) {
            if (parentFragment is PixabayEventListener) {
                pixabayGalleryListener = parentFragment as PixabayEventListener
            } else {
                if (context is PixabayEventListener) {
                    pixabayGalleryListener = context
                }
            }
        }

        if (pixabaySelectTagListener == null) {
            if (parentFragment is TagSelectionListener) {
                pixabaySelectTagListener = parentFragment as TagSelectionListener
            } else {
                if (context is TagSelectionListener) {
                    pixabaySelectTagListener = context
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        _binding = PixabayGalleryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        // After unregister, launching this launcher throws IllegalStateException.
        addTagActivityResultLauncher.unregister()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Only the gallery listener is cleared. The next onAttach resolves it again, while the
        // select-tag listener is kept.
        pixabayGalleryListener = null

        // These observers use the activity as owner, so they outlive this view unless removed.
        // All of them are removed here.
        viewModelPixabay.imageSelection.removeObservers(requireActivity())
        viewModelPixabay.events.removeObservers(requireActivity())
        viewModelPixabay.combinedItems.removeObservers(requireActivity())

        _binding = null

        // Removed here too so the menu goes away as soon as the view is torn down.
        requireActivity().removeMenuProvider(menuProvider)

        super.onDestroyView()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment, so the view model survives configuration changes but not
        // removal of the fragment.
        viewModelPixabay = ViewModelProvider(this)[PixabayViewModel::class.java]
        viewModelPixabay.query = apiKeyFromArgs
        // The fallback of 5 matches the newInstance default.
        viewModelPixabay.pageSize = requireArguments().getInt(ARG_COLUMN_COUNT, 5)
        viewModelPixabay.showRecent = isShowBackIcon

        // as? yields null when the key is absent, is stored as null, or holds another type, and
        // null is passed on as is.
        val tags = requireArguments().getSerializable(ARG_TAGS) as? HashMap<String, String>
        viewModelPixabay.updateTags(tags)

        // The default -1 and any id of zero or below leave selection untouched and do not open the
        // recent view.
        val selectedImageId = requireArguments().getInt(ARG_SELECTED_IMAGE_ID, -1)
        if (selectedImageId > 0) {
            viewModelPixabay.selectImageId(selectedImageId)
            showRecent()
        }

        // A missing key reads as -1, because newInstance omits it when backgroundColor is null.
        // The value is used as a drawable resource id.
        val bgColor = requireArguments().getInt(ARG_BACKGROUND_COLOR, -1)
        if (bgColor != -1) {
            binding.root.background = ResourcesCompat.getDrawable(this.resources, bgColor, null)
        }

        observeLiveData()

        // Notifies the listener whenever a tag fragment is opened or closed
        childFragmentManager.addOnBackStackChangedListener {
            // A non-zero count means a tag or recent child fragment is showing.
            if (childFragmentManager.backStackEntryCount > 0) {
                pixabayGalleryListener?.onTagOpen()
            } else {
                pixabayGalleryListener?.onTagClose()
            }
        }

        // Zero means no toolbar. If the id is not found in the activity, no click listener is set.
        if (requireArguments().getInt(ARG_TOOLBAR_ID) != 0) {
            requireActivity().findViewById<Toolbar>(requireArguments().getInt(ARG_TOOLBAR_ID))?.run {
                setOnClickListener {
                    showAddTag()
                }
            }
        }

        // The provider is active only while the view is at least STARTED, and it is dropped with
        // the view lifecycle.
        requireActivity().addMenuProvider(menuProvider, viewLifecycleOwner, Lifecycle.State.STARTED)
    }

    private fun onAddTagResult(data: Intent) {
        // The extra keys must match what AddTagActivity puts in its result. A non-ImageItem value
        // makes the cast throw ClassCastException.
        data.getSerializableExtra("EXTRA_IMAGE_DATA")?.let {
            val imageItem = it as ImageItem
            viewModelPixabay.selectImage(imageItem, true)
            // An image picked this way is reported under the recent label.
            pixabayGalleryListener?.onImageSelect(getString(R.string.pxb_recent), imageItem)
        }
        data.getParcelableArrayListExtra<PxbEvent>("EXTRA_EVENTS")?.forEach { event ->
            pixabayGalleryListener?.onEvent(event)
        }
    }

    fun setSelectionItem(selectedImageId: Int) {
        // Before onViewCreated the call is ignored, and unlike addPredefinedTags nothing is saved
        // for later.
        if (::viewModelPixabay.isInitialized) {
            viewModelPixabay.selectImageId(selectedImageId)
        }
    }

    fun addPredefinedTags(tags: HashMap<String, String>) {
        // Stored in arguments so later view creation and child fragments see these tags. The view
        // model is updated only once onViewCreated has created it.
        arguments?.putSerializable(ARG_TAGS, tags)
        if (::viewModelPixabay.isInitialized) {
            viewModelPixabay.updateTags(tags)
        }
    }

    private fun observeLiveData() {
        viewModelPixabay.imageSelection.observe(requireActivity()) { imageSelection ->
            pixabayGalleryListener?.onImageSelect(imageSelection.first, imageSelection.second)
        }

        viewModelPixabay.events.observe(requireActivity()) { event ->
            pixabayGalleryListener?.onEvent(event)
        }

        viewModelPixabay.combinedItems.observe(requireActivity(), ::updateTags)
    }

    private fun showTag(tagBase: TagBase) {
        pixabayGalleryListener?.onEvent(
            PxbEvent(
                PxbEvent.EventType.PIXABAY_TAG_CLICK,
                mapOf(
                    "tag" to tagBase.tag,
                    "displayTag" to tagBase.displayTag,
                ),
            ),
        )
        val bundle = requireArguments()
        // The whole argument bundle is handed to the child fragment.
        val selectFragment = SelectImageFragment.newInstance(tagBase.tag, bundle)
        showInternalFragment(selectFragment)
    }

    private fun showInternalFragment(fragment: Fragment) {
        // add, not replace: each call stacks a new child above the previous ones. The back stack
        // entry is what onBackPressed and isTagOpened count.
        childFragmentManager
            .beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_NONE)
            .add(R.id.fragmentContainer, fragment)
            .addToBackStack(null)
            .commit()
    }

    fun showAddTag() {
        val intent = Intent(context, AddTagActivity::class.java)
        // The whole argument bundle goes to AddTagActivity as EXTRA_ARGS.
        intent.putExtra("EXTRA_ARGS", arguments)
        addTagActivityResultLauncher.launch(intent)
    }

    fun showRecent() {
        // findFragmentById returns the topmost fragment in the container. This check stops a
        // second recent view from being stacked onto one already showing.
        if (childFragmentManager.findFragmentById(R.id.fragmentContainer) !is RecentImageFragment) {
            pixabayGalleryListener?.onEvent(
                PxbEvent(PxbEvent.EventType.PIXABAY_RECENT_CLICK),
            )
            val bundle = requireArguments()
            val recentFragment = RecentImageFragment.newInstance(bundle)
            showInternalFragment(recentFragment)
        }
    }

    internal fun updateTags(tagBaseList: List<TagBase>) {
        // isVisible is false once the view is destroyed, so this return also keeps binding from
        // being read while _binding is null.
        if (!isVisible) {
            return
        }

        val tagChipGroup: ViewGroup = binding.chipGroupTag
        // Without ARG_TAGS_THEME, which newInstance omits when tagsTheme is null, the default
        // gallery theme is used.
        val mainTheme = requireArguments().getInt(ARG_TAGS_THEME, R.style.Theme_PixabayGallery_Main)
        val withSearchItem =
            requireArguments().getBoolean(ARG_WITH_SEARCH_ITEM)
        val themedContext = ContextThemeWrapper(activity, mainTheme)
        @ColorInt
        val recentBackgroundColor = themedContext.getRecentChipBackgroundColor()
        // Chips are rebuilt from scratch on every call, so no old chip survives a list change.
        tagChipGroup.removeAllViews()

        tagBaseList.forEach { tagBase ->
            val chip =
                Chip(themedContext).apply {
                    when (tagBase) {
                        is TagBase.TagName -> {
                            text = tagBase.displayTag.trim()
                            setCloseIconResource(android.R.drawable.ic_delete)
                            isCloseIconVisible = true
                            setOnCloseIconClickListener {
                                viewModelPixabay.deleteTag(tagBase.tag)
                            }
                        }

                        is TagBase.ClearItem -> {
                            text = getString(R.string.pxb_recent)
                            chipBackgroundColor =
                                ColorStateList(
                                    arrayOf(intArrayOf(android.R.attr.state_enabled)),
                                    intArrayOf(recentBackgroundColor),
                                )
                        }

                        is TagBase.AddTagItem -> {
                            isChipIconVisible = true
                            chipIconTint =
                                ColorStateList(
                                    arrayOf(intArrayOf(android.R.attr.state_enabled)),
                                    intArrayOf(currentTextColor),
                                )
                            chipIcon =
                                ContextCompat.getDrawable(
                                    requireContext(),
                                    R.drawable.pxb_action_arrow_down_anim,
                                )

                            // The chip width is only known after layout. If it is already laid out
                            // and no new layout is pending, pad now; otherwise wait for the next
                            // layout. For example, width 120 and icon minimum width 24 give (120 -
                            // 24) / 3 = 32 px of start padding.
                            if (isLaidOut && !isLayoutRequested) {
                                iconStartPadding = ((width - chipIcon!!.minimumWidth) / 3.0f)
                            } else {
                                addOnLayoutChangeListener(
                                    object : View.OnLayoutChangeListener {
                                        override fun onLayoutChange(
                                            v: View,
                                            l: Int,
                                            t: Int,
                                            r: Int,
                                            b: Int,
                                            oldL: Int,
                                            oldT: Int,
                                            oldR: Int,
                                            oldB: Int,
                                        ) {
                                            // Removing the listener first makes it run once, so
                                            // later layout passes do not recompute the padding.
                                            v.removeOnLayoutChangeListener(this)
                                            iconStartPadding =
                                                ((width - chipIcon!!.minimumWidth) / 3.0f)
                                        }
                                    },
                                )
                            }
                        }

                        is TagBase.PredefinedTagItem -> {
                            text = tagBase.displayTag.trim()
                        }
                    }

                    setOnClickListener {
                        when (tagBase) {
                            is TagBase.AddTagItem -> {
                                showAddTag()
                            }

                            is TagBase.ClearItem -> {
                                pixabaySelectTagListener?.onTagSelected(getString(R.string.pxb_recent))
                                showRecent()
                            }

                            is TagBase.TagName,
                            is TagBase.PredefinedTagItem,
                            -> {
                                pixabaySelectTagListener?.onTagSelected(tagBase.displayTag)
                                showTag(tagBase)
                            }
                        }
                    }
                }

            // The chip is built even when the search item is disabled, but it is not added to the
            // group.
            if (tagBase is TagBase.AddTagItem && !withSearchItem) {
                return@forEach
            }
            tagChipGroup.addView(chip)
        }
    }

    /**
     * Checks if a tag is currently opened (i.e., if there are fragments on the back stack).
     *
     * @return `true` if a tag is opened, `false` otherwise.
     */
    val isTagOpened
        get() = childFragmentManager.backStackEntryCount > 0

    /**
     * Handles back navigation within the fragment's back stack.
     * If there are entries in the back stack, it pops the top fragment,
     * effectively closing the opened tag.
     *
     * @return `false` if a tag was closed,
     *         `true` if there were no fragments in the back stack, so the
     *         back press should be handled elsewhere.
     */
    fun onBackPressed(): Boolean {
        val fragmentManager = childFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            // An empty string signals that no tag is selected anymore.
            pixabaySelectTagListener?.onTagSelected("")
            fragmentManager.popBackStack()
            return false
        }
        return true
    }

    companion object {
        const val TAG = "PixabayGalleryFragment"

        /**
         * Argument key for the Pixabay API key.
         */
        const val ARG_API_KEY: String = "ARG_API_KEY"

        /**
         * Argument key for the number of columns to display in the image grid.
         */
        const val ARG_COLUMN_COUNT: String = "ARG_COLUMN_COUNT"

        const val ARG_TAGS: String = "ARG_TAGS"

        /**
         * Argument key for the resource ID of the back navigation icon.
         */
        const val ARGS_BACK_ICON_RES: String = "ARGS_BACK_ICON_RES"

        /**
         * Argument key for the resource ID of the placeholder image.
         */
        const val ARGS_PLACEHOLDER_ICON_RES: String = "ARGS_PLACEHOLDER_ICON_RES"

        /**
         * Argument key for the resource ID of the "apply" icon.
         */
        const val ARG_APPLY_ICON_RES: String = "ARG_APPLY_ICON_RES"

        /**
         * Argument key for the tint color.
         */
        const val ARGS_TINT_COLOR: String = "ARGS_TINT_COLOR"

        const val ARG_SELECTED_IMAGE_ID: String = "ARG_SELECTED_IMAGE_ID"

        const val ARG_THEME_ID: String = "ARG_THEME_ID"

        const val ARG_BACKGROUND_COLOR: String = "ARG_BACKGROUND_COLOR"

        const val ARG_SELECT_TYPE: String = "ARG_SELECT_TYPE"

        const val ARG_TAGS_THEME: String = "ARG_TAGS_THEME"

        const val ARG_WITH_SEARCH_ITEM: String = "ARG_WITH_SEARCH_ITEM"

        const val ARG_TOOLBAR_ID: String = "ARG_TOOLBAR_ID"

        /**
         * Factory method to create a new instance of [PixabayGalleryFragment] with specific configuration arguments.
         *
         * @param apiKey The API key for Pixabay.
         * @param tags A map of predefined tags.
         * @param columnCount The number of columns in the grid.
         * @param backResId The resource ID of the back icon.
         * @param placeholderResId The resource ID of the placeholder image.
         * @param applyResId The resource ID of the "apply" icon.
         * @param tintColor The tint color.
         * @param selectedImageId The initial selected image ID.
         * @param themeId The theme resource ID.
         * @param backgroundColor The resource ID of the fragment's background.
         * @param tagsTheme The theme for the tags.
         * @param selectType The type of image selection.
         * @param withSearchItem Whether to show a search item in the tag list.
         * @param toolbarId The resource ID of a toolbar to handle clicks.
         * @return A new instance of [PixabayGalleryFragment].
         */
        fun newInstance(
            apiKey: String,
            tags: HashMap<String, String>? = null,
            columnCount: Int = 5,
            @DrawableRes backResId: Int = R.drawable.ic_back_auto,
            @DrawableRes placeholderResId: Int = R.drawable.ic_broken_image,
            @DrawableRes applyResId: Int = R.drawable.ic_back_auto,
            @ColorInt tintColor: Int,
            selectedImageId: Int = -1,
            themeId: Int = -1,
            backgroundColor: Int? = null,
            tagsTheme: Int? = null,
            selectType: ImageSelectType = ImageSelectType.BACKGROUND_SELECT,
            withSearchItem: Boolean = true,
            toolbarId: Int = 0,
        ): PixabayGalleryFragment {
            val fragment = PixabayGalleryFragment()
            // Null tagsTheme and backgroundColor leave their keys out, so readers use their own
            // defaults.
            val bundle =
                Bundle().apply {
                    putString(ARG_API_KEY, apiKey)
                    putInt(ARG_COLUMN_COUNT, columnCount)
                    putInt(ARGS_BACK_ICON_RES, backResId)
                    putInt(ARGS_PLACEHOLDER_ICON_RES, placeholderResId)
                    putInt(ARGS_TINT_COLOR, tintColor)
                    putInt(ARG_APPLY_ICON_RES, applyResId)
                    putInt(ARG_SELECTED_IMAGE_ID, selectedImageId)
                    putInt(ARG_THEME_ID, themeId)
                    tagsTheme?.let {
                        putInt(ARG_TAGS_THEME, it)
                    }
                    backgroundColor?.let {
                        putInt(ARG_BACKGROUND_COLOR, it)
                    }
                    putSerializable(ARG_SELECT_TYPE, selectType)
                    putSerializable(ARG_TAGS, tags)
                    putBoolean(ARG_WITH_SEARCH_ITEM, withSearchItem)
                    putInt(ARG_TOOLBAR_ID, toolbarId)
                }
            fragment.arguments = bundle
            return fragment
        }
    }
}
