/*
 * Shows a photo gallery fragment, downloads the image the user picks, stores it as a texture and
 * then asks for dimensions, which go back to the caller as the activity result. The gallery
 * fragment reports taps and tag changes through onEvent, onImageSelect and the tag callbacks.
 * onImageSelect shows the progress dialog, loads the bitmap with Glide, saves it to a file and
 * records textureId. It then opens StyleDimensionsDialogFragment, whose result arrives in
 * onStyleDimensionsResult. That method reads textureId, so a result only finishes the activity
 * after a download has set it.
 */
package com.ixlevia.posters.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.CommonUtils
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.PackRepository
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.pixabay.ImageItem
import com.ixlevia.pixabay.ImageSelectType
import com.ixlevia.pixabay.PixabayEventListener
import com.ixlevia.pixabay.PixabayGalleryFragment
import com.ixlevia.pixabay.PxbEvent
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.fragment.ProgressDialogWithAd
import com.ixlevia.posters.ui.fragment.StyleDimensionsDialogFragment
import com.ixlevia.posters.utils.AddOnDownloadController
import com.ixlevia.posters.utils.PosterConstants
import com.ixlevia.posters.utils.tintToolbar
import app.binding.PixabayBinding
import app.ui.callbacks.DialogListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The DialogListener callbacks double as show and hide for the progress dialog: onCancel shows it
 * and onConfirm dismisses it.
 */
class PixabayActivity : AppCompatActivity(), PixabayEventListener, DialogListener {
    /**
     * Null until a selected image has been saved and registered; reset to null when the dimensions
     * result is incomplete, so a later result cannot reuse it.
     */
    private var textureId: Int? = null
    private val progressDialog = ProgressDialogWithAd()
    private lateinit var binding: PixabayBinding

    companion object {
        /**
         * Runs on the IO dispatcher and maps each pack id to its display name; if two packs share
         * an id, the later one wins.
         */
        private suspend fun PixabayActivity.getTags() = withContext(Dispatchers.IO) {
            val tags = HashMap<String, String>()
            for (tag in PackRepository.getInstance().items) {
                tags[tag.id] = tag.displayName
            }
            tags
        }

        private fun openPixabayWebsite(activity: PixabayActivity, view: View) {
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse("https://pixabay.com")
            activity.startActivity(browserIntent)
        }

        /**
         * Width and height arrive as strings and are parsed with toInt, so a non-numeric value
         * throws; a missing key gives null. For example, width "1080", height "1920" and a stored
         * textureId of 7 return those values with RESULT_OK and close the activity. A missing
         * dimensionId reads as 0.
         */
        private fun onStyleDimensionsResult(activity: PixabayActivity, requestKey: String, result: Bundle) {
            val width = result.getString("width")?.toInt()
            val height = result.getString("height")?.toInt()
            val dimensionId = result.getInt("dimensionId")
            if (width != null && height != null && activity.textureId != null) {
                val intent = Intent()
                intent.putExtra("styleWidthExtra", width)
                intent.putExtra("styleHeightExtra", height)
                intent.putExtra("styleDimensionIdExtra", dimensionId)
                intent.putExtra("styleTextureExtra", activity.textureId)
                activity.setResult(RESULT_OK, intent)
                activity.finish()
            }
            else {
                // Any missing value drops the stored texture and passes -1 to the fragment's
                // setSelectionItem.
                activity.textureId = null
                val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? PixabayGalleryFragment
                fragment?.setSelectionItem(-1)
            }
        }

        /**
         * Back while the progress dialog is showing only dismisses the dialog and leaves the
         * activity open.
         */
        private fun onProgressBackPressed(activity: PixabayActivity) {
            activity.onConfirm()
        }
    }

    private fun setupClickListeners() {
        binding.pixabayLogo.setOnClickListener { view -> openPixabayWebsite(this, view) }
    }

    /**
     * Bound to this activity's lifecycle, so results are delivered only while it is at least
     * started.
     */
    private fun registerStyleDimensionsListener() {
        supportFragmentManager.setFragmentResultListener(
            StyleDimensionsDialogFragment.RESULT,
            this
        ) { requestKey, result ->
            onStyleDimensionsResult(this, requestKey, result)
        }
    }

    private fun setupBackPressHandler() {
        // With cancel disabled, back presses reach the dialog only through the callback set below.
        progressDialog.isCancelable = false
        progressDialog.setOnBackPressedCallback {
            onProgressBackPressed(this)
        }
    }

    private fun setupToolbar() {
        val actionBar = binding.appbar.toolbar
        actionBar.tintToolbar()
        ViewCompat.setTransitionName(actionBar, "toolbar")
        setSupportActionBar(actionBar)

        this.supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
            it.setDisplayShowTitleEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_back)
            it.setTitle(R.string.photo_library)
        }
    }

    private fun showPixabayFragment() {
        // commit() runs later, so the fragment may not be findable straight away; the lookups
        // below use safe calls and skip the work when it is absent.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragmentContainer,
                PixabayGalleryFragment.newInstance(
                    "YOUR_PIXABAY_API_KEY",
                    columnCount = 4,
                    backResId = R.drawable.ic_back_black,
                    placeholderResId = R.drawable.ic_ps_placeholder,
                    applyResId = R.drawable.ic_apply,
                    tintColor = ContextCompat.getColor(this, R.color.pixabay_icons_color),
                    themeId = R.style.AppTheme,
                    backgroundColor = R.color.backgroundColor,
                    tagsTheme = R.style.PXChipTheme,
                    selectType = ImageSelectType.CHECK_ICON_SELECT
                ),
                "PixabayGalleryFragment"
            )
            .commit()
        // The coroutine is cancelled with the activity, so tags are not pushed into a destroyed
        // fragment.
        lifecycleScope.launch {
            val tags = getTags()
            // Drops the ids listed in REMOVABLE_PIXABAY_TAGS so those packs are not offered as
            // gallery tags.
            for (tagId in PosterConstants.REMOVABLE_PIXABAY_TAGS) {
                tags.remove(tagId)
            }
            val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? PixabayGalleryFragment
            fragment?.addPredefinedTags(tags)
        }
    }

    override fun onConfirm() {
        progressDialog.dismiss()
    }

    override fun onCancel() {
        // Guards against showing the same dialog instance twice while a load is already running.
        if (!progressDialog.isVisible) {
            progressDialog.show(this)
        }
    }

    /**
     * The fragment decides first; the activity closes only when it returns true. Without the
     * fragment, back does nothing.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? PixabayGalleryFragment
        fragment?.let {
            if (it.onBackPressed()) {
                super.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PixabayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()
        // Must run before anything can call onCancel, so the dialog is already non-cancelable when
        // first shown.
        setupBackPressHandler()
        setupClickListeners()
        showPixabayFragment()
        registerStyleDimensionsListener()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_icon_menu, menu)
        return true
    }

    override fun onEvent(event: PxbEvent) {
        // Event types are matched by comparing typeName with the enum's string form; a tag click
        // without a displayTag parameter blanks the title.
        if (event.typeName == PxbEvent.EventType.PIXABAY_TAG_CLICK.toString()) {
            binding.appbar.toolbar.title = event.params?.get("displayTag") ?: ""
        }
        else if (event.typeName == PxbEvent.EventType.PIXABAY_TAG_ADD.toString()) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? PixabayGalleryFragment
            // Adding a tag reuses the fragment's own back handling, and its return value is
            // ignored here.
            fragment?.onBackPressed()
        }
    }

    override fun onImageSelect(imageTag: String, imageItem: ImageItem) {
        // Shows the progress dialog before the download starts; every path through the request
        // below dismisses it again.
        onCancel()
        Glide.with(this)
            .asBitmap()
            .load(imageItem.imageUrl)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean
                ): Boolean {
                    // The failure is always acknowledged by hiding the dialog, but the error
                    // dialog appears only when the device is offline. Returning false lets Glide
                    // pass the failure on to the target.
                    onConfirm()
                    if (!CommonUtils.isInternetAvailable(this@PixabayActivity)) {
                        AddOnDownloadController.showDefaultErrorDialog(R.string.connection_error, this@PixabayActivity)
                    }
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets the bitmap still reach the CustomTarget below, where it
                    // is saved.
                    return false
                }
            })
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // The file is named after the image id, for example 12345.jpg, inside the
                    // texture repository's directory for this source.
                    val path = PhotoPath.ofPath(
                        FileIOTools.save2file(
                            resource,
                            TextureRepository.getPixabayDirectory(this@PixabayActivity),
                            imageItem.id.toString() + ".jpg"
                        )
                    )
                    // The remote id conversion keys the texture to the image id; the returned
                    // texture id is kept for the dimensions result.
                    val textureId = TextureRepository.getInstance().restoreTexture(path.path, path.uri, TextureRepository.toRemoteTextureId(imageItem.id))
                    this@PixabayActivity.textureId = textureId
                    val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? PixabayGalleryFragment
                    fragment?.setSelectionItem(imageItem.id)
                    onConfirm()
                    // Opened only after the texture is stored, so its result can rely on textureId
                    // being set.
                    StyleDimensionsDialogFragment().show(supportFragmentManager, StyleDimensionsDialogFragment.tag)
                }

                // The bitmap is not kept after onResourceReady, so there is nothing to release
                // here.
                override fun onLoadCleared(placeholder: Drawable?) { }
            })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up button goes through onBackPressed, so the fragment handles it first, just as
            // it does a hardware back.
            android.R.id.home -> onBackPressed()
            R.id.searchItem -> {
                val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? PixabayGalleryFragment
                fragment?.showAddTag()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // Dismisses only when the dialog is attached, so pausing mid-download does not leave it on
        // screen.
        if (progressDialog.isAdded) {
            onConfirm()
        }
    }

    override fun onTagClose() {
        // Restores the default title that a tag click replaced in onEvent.
        binding.appbar.toolbar.setTitle(R.string.photo_library)
    }

    override fun onTagOpen() { }
}
