/*
 * Shows one style page inside a StylePageLayout and inflates one of two layouts, chosen by the
 * animation-editor flag in the arguments bundle. That bundle, built by createArguments or
 * newInstance, carries the page, its size, its style files and the photo URI. On first creation,
 * onInit waits for layout, hands the page to the layout on the main thread and reports the page id
 * to a StylePageListener activity. On restore, onRestoreState reuses a page the layout already
 * holds or falls back to onInit. scaleToSize scales the layout, video frame and mask together with
 * the same pivot and factors, and moves the grid bounds to match.
 */
package com.ixlevia.posters.ui.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.ixlevia.photostudio.awaitLaidOut
import com.ixlevia.photostudio.visual.components.GridPainter
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.data.style.StyleFile
import com.ixlevia.posters.data.style.StylePage
import com.ixlevia.posters.ui.view.MaskView
import com.ixlevia.posters.ui.view.StylePageLayout
import com.ixlevia.posters.ui.view.VideoView

import app.ui.callbacks.StylePageListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StylePageFragment : Fragment() {

    /**
     * The getter looks the layout up in the current view whenever the field is null, so it comes
     * back after onDestroyView clears it and stays null while there is no view.
     */
    var styleLayout: StylePageLayout? = null
        get() {
            if (field == null) {
                field = view?.findViewById(R.id.style_layout)
            }
            return field
        }

    private var videoView: VideoView? = null
    private var videoViewFrame: FrameLayout? = null

    private var mask: MaskView? = null
    /**
     * Read from the arguments in onCreateView; when true it selects the animation layout and makes
     * setHeadlineMaskVisible do nothing.
     */
    private var isAnimationEditor = false

    /**
     * Set by setPostInvalidate and consumed once by the next onResume.
     */
    private var isPostInvalidate = false

    /**
     * The five-parameter newInstance never stores ID, so Bundle.getLong gives its default 0 for
     * those fragments.
     */
    fun getPageId(): Long = arguments?.getLong(ID) ?: 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requireArguments throws if the fragment was created without a bundle.
        requireArguments().let {
            isAnimationEditor = it.getBoolean(ARG_ANIMATION_EDITOR, false)
        }

        return if (isAnimationEditor) {
            inflater.inflate(R.layout.fragment_style_page_animation, container, false)
        } else {
            inflater.inflate(R.layout.fragment_style_page, container, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the layout and unlinks its video view before the fragment drops its references
        // to views of the destroyed hierarchy.
        styleLayout?.release()
        styleLayout?.videoView = null
        videoView = null
        styleLayout = null
        mask = null
    }

    override fun onResume() {
        super.onResume()
        if (isPostInvalidate) {
            isPostInvalidate = false
            styleLayout?.invalidate()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A click that reaches the root view clears the selected layer.
        view.setOnClickListener { styleLayout?.setSelected(null) }

        mask = view.findViewById(R.id.headline_mask)
        
        videoView = view.findViewById(R.id.video_view)
        videoViewFrame = view.findViewById(R.id.video_view_frame)
        val styleLayout = view.findViewById<StylePageLayout>(R.id.style_layout)
        // Sizes from the arguments are applied on first creation, and also after a restore if the
        // layout came back with no touchable layers.
        if (savedInstanceState == null || styleLayout.touchableLayers.isEmpty()) {
            layoutParamsFromArgs(styleLayout, skipSetSize = false)
        }
        styleLayout.videoView = videoView
        styleLayout.showAttachingLines = false
        this.styleLayout = styleLayout
        if (savedInstanceState == null) {
            onInit(view)
        } else {
            onRestoreState(view)
        }

        // Runs on both the init and restore paths and reads ARG_IS_HEADLINES, which defaults to
        // false.
        applyHeadlines()
    }

    override fun onStop() {
        super.onStop()
        // While stopped, every layer is marked not ready, the attaching detector is reset and the
        // grid is hidden.
        styleLayout?.layers?.forEach { it.isReady = false }

        styleLayout?.attachingDetector?.reset()
        GridPainter.hideGrid()
    }

    /**
     * Returns without doing anything if there are no arguments or no page. skipAwaitLayout is true
     * when the caller already runs after a layout pass.
     */
    private fun onInit(view: View, skipAwaitLayout: Boolean = false) {
        arguments ?: return
        val stylePage = arguments?.getParcelable<StylePage>(ARG_STYLE_PAGE) ?: return
        val styleId = arguments?.getInt(ARG_STYLE_ID) ?: 0
        val isAnimationEditor = arguments?.getBoolean(ARG_ANIMATION_EDITOR, false) ?: false
        val originalId = arguments?.getInt(ARG_ORIGINAL_ID, 0) ?: 0
        val styleFiles = arguments?.getParcelableArrayList<StyleFile>(ARG_STYLE_FILES)
        val allStyleWidth = arguments?.getInt(ARG_ALL_STYLE_WIDTH) ?: 0
        val defaultUri = arguments?.getParcelable<Uri>(ARG_SELECTED_PHOTO_URI)
        
        // The view takes the page id, which is the value later passed to onStylePageSelected.
        view.id = stylePage.id

        // Non-empty style files count as a photobook. Otherwise the "photobook" settings category
        // decides by originalId, giving false if that category is absent.
        val hasPhotobook = if (styleFiles.isNullOrEmpty()) {
            App.getSettings().getCategory("photobook")?.hasId(originalId) ?: false
        } else true

        // Launched in the view lifecycle scope, so it is cancelled if the view is destroyed first.
        // The activity is notified only after setStylePage has run.
        viewLifecycleOwner.lifecycleScope.launch {
            // The page can only be applied once the view has its final size
            if (!skipAwaitLayout) {
                view.awaitLaidOut()
            }
            withContext(Dispatchers.Main) {
                styleLayout?.setStylePage(styleId, stylePage, defaultUri, isAnimationEditor, styleFiles, allStyleWidth, hasPhotobook)
            }
            (activity as? StylePageListener)?.onStylePageSelected(stylePage.id)
        }
    }

    /**
     * The cast throws if the parent does not supply MarginLayoutParams. Missing size arguments
     * become 0. With skipSetSize true, as on restore, the current size is kept and only the left
     * margin is zeroed. Reassigning layoutParams requests a new layout.
     */
    private fun layoutParamsFromArgs(styleLayout: StylePageLayout, skipSetSize: Boolean) {
        val layoutParams = styleLayout.layoutParams as ViewGroup.MarginLayoutParams
        if (!skipSetSize) {
            layoutParams.width = arguments?.getInt(ARG_STYLE_WIDTH) ?: 0
            layoutParams.height = arguments?.getInt(ARG_STYLE_HEIGHT) ?: 0
        }
        layoutParams.leftMargin = 0
        styleLayout.layoutParams = layoutParams
    }

    /**
     * activity is captured now for use in the listener. If layout is still pending, the work waits
     * for the first layout change and the listener removes itself so it runs only once. A page
     * already restored in the layout only needs its id, margin and selection callback reapplied.
     * Without one, onInit runs without awaiting layout, because layout has already happened.
     */
    private fun onRestoreState(view: View) {
        val activity = activity
        if (!view.isLaidOut || view.isLayoutRequested) {
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int)
                {
                    v.removeOnLayoutChangeListener(this)
                    val styleLayout = styleLayout
                    if (styleLayout?.stylePage == null) {
                        onInit(view, skipAwaitLayout = true)
                    } else if (activity is StylePageListener) {
                        val stylePage = styleLayout.stylePage!!
                        view.id = stylePage.id
                        layoutParamsFromArgs(this@StylePageFragment.styleLayout!!, true)
                        activity.onStylePageSelected(view.id)
                    }
                }
            })
        } else {
            val styleLayout = styleLayout
            if (styleLayout?.stylePage == null) {
                onInit(view, skipAwaitLayout = true)
            } else if (activity is StylePageListener) {
                val stylePage = styleLayout.stylePage!!
                view.id = stylePage.id
                layoutParamsFromArgs(this@StylePageFragment.styleLayout!!, true)
                activity.onStylePageSelected(view.id)
            }
        }
    }

    /**
     * A target of 0 keeps that axis at scale 1. Example: a 1000 px wide layout with width 500
     * gives scaleX 0.5. With the pivot at top centre, the grid spans left+250 to left+750 and
     * grows down from the top to height*scaleY, which matches where the scaled page is drawn.
     */
    fun scaleToSize(width: Int, height: Int, animDuration: Long = 400) {
        val stylePageLayout = styleLayout ?: return

        stylePageLayout.pivotX = stylePageLayout.width / 2f
        stylePageLayout.pivotY = 0f

        val scaleX = if (width == 0) 1f else width / stylePageLayout.width.toFloat()
        val scaleY = if (height == 0) 1f else height / stylePageLayout.height.toFloat()
        GridPainter.setGridBounds(
            stylePageLayout.left + stylePageLayout.width * (1 - scaleX) / 2 ,
            0f,
            stylePageLayout.left + stylePageLayout.width * (1 - scaleX) / 2 + stylePageLayout.width * scaleX,
            stylePageLayout.height * scaleY
        )
        // ViewPropertyAnimator starts on its own on the next frame, so no start call is needed.
        stylePageLayout.animate()
            .scaleX(scaleX)
            .scaleY(scaleY)
            .setDuration(animDuration)

        // The video frame uses the same pivot and factors. Its update listener reapplies the video
        // transform on every frame so the video follows the page during the animation.
        videoViewFrame?.pivotY = 0f
        videoViewFrame?.pivotX = stylePageLayout.width / 2f
        videoViewFrame?.animate()
            ?.scaleX(scaleX)
            ?.scaleY(scaleY)
            ?.setUpdateListener {
                videoView?.applyTransform()
            }
            ?.setDuration(animDuration)

        // The mask is scaled the same way, so it stays over the page.
        mask?.let {
            it.pivotX = stylePageLayout.width / 2f
            it.pivotY = 0f
            it.animate()
                .scaleX(scaleX)
                .scaleY(scaleY)
                .setDuration(animDuration)

            it.invalidate()
        }
    }
    
    /**
     * The mask is looked up by id on each call, so this works only while the view exists, and does
     * nothing in the animation editor.
     */
    fun setHeadlineMaskVisible(isVisible: Boolean) {
        if (!isAnimationEditor) {
            view?.findViewById<MaskView>(R.id.headline_mask)?.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    private fun applyHeadlines() {
        // The !! throws when the fragment has no arguments.
        val isHeadlines = arguments?.getBoolean(ARG_IS_HEADLINES, false)!!
        setHeadlineMaskVisible(isHeadlines)
    }

    /**
     * Defers invalidation until the fragment next resumes.
     */
    fun setPostInvalidate() {
        isPostInvalidate = true
    }

    companion object {
        private const val ARG_STYLE_ID = "ARG_STYLE_ID"
        const val ARG_STYLE_PAGE = "ARG_STYLE_PAGE"
        private const val ARG_STYLE_HEIGHT = "ARG_STYLE_HEIGHT"
        private const val ARG_STYLE_WIDTH = "ARG_STYLE_WIDTH"
        private const val ARG_ANIMATION_EDITOR = "ARG_ANIMATION_EDITOR"
        private const val ARG_STYLE_FILES = "ARG_STYLE_FILES"
        private const val ARG_ALL_STYLE_WIDTH = "ARG_ALL_STYLE_WIDTH"
        private const val ARG_SELECTED_PHOTO_URI = "ARG_SELECTED_PHOTO_URI"
        private const val ARG_ORIGINAL_ID = "ARG_ORIGINAL_ID"
        private const val ARG_IS_HEADLINES = "ARG_IS_HEADLINES"

        /**
         * Key read by getPageId.
         */
        const val ID = "StylePageFragmentID"

        /**
         * Builds the full bundle. The style file list is copied into an ArrayList, and a null list
         * stays null. ARG_IS_HEADLINES is not stored here.
         */
        fun createArguments(
            id: Long,
            styleId: Int,
            stylePage: StylePage,
            width: Int,
            height: Int,
            animationEditor: Boolean,
            list: List<StyleFile>? = null,
            allStyleWidth: Int = 0,
            selectedPhotoPath: Uri? = null,
            originalId: Int = 0
        ): Bundle = Bundle().apply {
            putLong(ID, id)
            putInt(ARG_STYLE_ID, styleId)
            putParcelable(ARG_STYLE_PAGE, stylePage)
            putInt(ARG_STYLE_WIDTH, width)
            putInt(ARG_STYLE_HEIGHT, height)
            putBoolean(ARG_ANIMATION_EDITOR, animationEditor)
            putParcelableArrayList(ARG_STYLE_FILES, list?.toCollection(ArrayList()))
            putInt(ARG_ALL_STYLE_WIDTH, allStyleWidth)
            putParcelable(ARG_SELECTED_PHOTO_URI, selectedPhotoPath)
            putInt(ARG_ORIGINAL_ID, originalId)
        }

        @JvmStatic
        fun newInstance(styleId: Int, stylePage: StylePage, width: Int, height: Int, animationEditor: Boolean): StylePageFragment {
            val fragment = StylePageFragment()
            fragment.arguments = Bundle().apply {
                putInt(ARG_STYLE_ID, styleId)
                putParcelable(ARG_STYLE_PAGE, stylePage)
                putInt(ARG_STYLE_WIDTH, width)
                putInt(ARG_STYLE_HEIGHT, height)
                putBoolean(ARG_ANIMATION_EDITOR, animationEditor)
            }
            return fragment
        }
        
        @JvmStatic
        fun newInstance(args: Bundle) = StylePageFragment().apply { arguments = args }
    }
}
