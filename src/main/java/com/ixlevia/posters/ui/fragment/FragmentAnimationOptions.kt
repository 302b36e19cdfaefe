/*
 * Hosts a tabbed pager for editing a photo-layer animation: an animation-type page, a duration
 * page and, only for the OTHER configuration, a multiple-selection gallery page. Initial state
 * comes from the arguments bundle built by newInstance, and the update methods only change fields.
 * Those fields reach the pages when commitChanges rebuilds the adapter, except updateSelection,
 * which pushes straight into an existing gallery page. Type picks from the child page come back
 * through onAnimationTypeChanged and are passed on to the registered AnimationTypeListener. Page
 * switches tell the hosting activity, if it implements the listener, whether the primary or
 * secondary mode is active.
 */
package com.ixlevia.posters.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager.widget.ViewPager
import app.binding.AnimationOptionsBinding as FragmentAnimationOptionsBinding
import app.ui.adapters.TabPagerAdapter as FragmentTabAdapter
import app.ui.callbacks.AnimationTypeListener
import app.ui.callbacks.PrimarySecondaryListener as PhotoLayerAnimationListener
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.animation.AnimationType
import viewutil.viewBinding

class FragmentAnimationOptions : Fragment(R.layout.fragment_animation_options), AnimationTypeListener {

  private var configuration: Configuration? = null
  /**
   * Index into supportedAnimations, not an AnimationType ordinal.
   */
  private var selectedAnimationType: Int = 0
  private var supportedAnimations = emptyList<AnimationType>()
  /**
   * Set only in setupAdapter, so triggerGalleryUpdate and updateSelection need the view to have
   * been created first.
   */
  private lateinit var adapter: FragmentTabAdapter
  private var listener: PhotoLayerAnimationListener? = null
  private var animationTypeListener: AnimationTypeListener? = null
  private var duration = 0
  private var selectedPathList = arrayListOf<PhotoPath>()

  private val binding by viewBinding { view ->
    FragmentAnimationOptionsBinding.bind(view)
  }

  private val pageChangedListener = object : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    // The gallery page switches the host to primary mode and the other two pages switch it to
    // secondary. The type page is also refreshed with the current selection, because that
    // selection may have changed since the page was built.
    override fun onPageSelected(position: Int) {
      when (val item = adapter.getItem(position)) {
        is AnimationTypeFragment -> {
          listener?.onSecondary()
          item.updateUI(selectedAnimationType, supportedAnimations)
        }
        is AnimationDurationFragment -> {
          listener?.onSecondary()
        }
        is MultipleSelectionGalleryFragment -> {
          listener?.onPrimary()
        }
      }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

  }

  private fun setupAdapter() {
    adapter = createViewPagerAdapter()
    val binding = binding
    binding.pager.adapter = adapter
    // Removing first keeps one registration when commitChanges calls setupAdapter again on the
    // same pager.
    binding.pager.removeOnPageChangeListener(pageChangedListener)
    binding.pager.addOnPageChangeListener(pageChangedListener)
    binding.tabLayout.setupWithViewPager(binding.pager)
    // Tab positions follow the page order in createViewPagerAdapter, so index 2 exists only when
    // the gallery page was added.
    binding.tabLayout.getTabAt(0)?.setIcon(R.drawable.ic_animation_type)
    binding.tabLayout.getTabAt(1)?.setIcon(R.drawable.ic_timer)
    if (configuration == Configuration.OTHER) {
      binding.tabLayout.getTabAt(2)?.setIcon(R.drawable.ic_create_empty)
    }

    viewLifecycleOwner.lifecycle.addObserver(pagerCleanupObserver)
  }

  private val pagerCleanupObserver = object : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
      // Tied to the view lifecycle, so the listener is detached from the pager when the view is
      // torn down.
      this@FragmentAnimationOptions.binding.pager.removeOnPageChangeListener(pageChangedListener)
    }
  }

  /**
   * Rebuilds every page from the current fields, which is how values stored by update,
   * updateDuration, updateType and updatePathList take effect.
   */
  fun commitChanges() {
    setupAdapter()
  }

  override fun onAnimationTypeChanged(animationType: AnimationType) {
    // Gives -1 when the type is not in supportedAnimations. For example, picking C from [A, B, C]
    // stores index 2.
    val index = supportedAnimations.indexOf(animationType)
    selectedAnimationType = index
    animationTypeListener?.onAnimationTypeChanged(animationType)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val args = arguments
    if (args != null) {
      // Only the bundle from newInstance has every key, because the casts and !! throw if a key is
      // absent.
      configuration = args.getSerializable(CONFIGURATION) as Configuration
      selectedAnimationType = args.getInt("SELECTED_INDEX")
      // Ordinals are turned back into types, so ordinal 2 becomes AnimationType.values()[2].
      supportedAnimations = args.getIntArray("SUPPORTED_ANIMATIONS")!!.map { index ->
        AnimationType.values()[index]
      }
      selectedPathList.addAll(args.getParcelableArrayList<PhotoPath>(PHOTOS)!!)
      duration = args.getInt(DURATION_KEY)
    }
    activity?.let {
      // The host receives page-mode callbacks only if the activity implements the listener;
      // otherwise they are dropped.
      if (it is PhotoLayerAnimationListener)
        listener = it
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupAdapter()
  }

  private fun createViewPagerAdapter(): FragmentTabAdapter {
    val fragmentOptions = mutableListOf<Pair<String, Fragment>>()
    // Titles are empty because the tabs are labelled with icons in setupAdapter.
    fragmentOptions.add(Pair("", AnimationTypeFragment
      .newInstance(selectedAnimationType, supportedAnimations).apply {
          setAnimationTypeListener(this@FragmentAnimationOptions)
    }))
    fragmentOptions.add(Pair("", AnimationDurationFragment.newInstance(duration)))
    if (configuration == Configuration.OTHER) {
      fragmentOptions.add(Pair("", MultipleSelectionGalleryFragment.newInstance(selectedPathList)))
    }
    return FragmentTabAdapter(requireContext(), fragmentOptions, childFragmentManager)
  }

  fun setAnimationTypeListener(animationTypeListener: AnimationTypeListener?) {
    this.animationTypeListener = animationTypeListener
  }

  fun triggerGalleryUpdate() {
    // Reloads every gallery page the adapter holds; with the PHOTO configuration there is none and
    // nothing happens.
    for (i in 0 until adapter.count) {
      val fragment = adapter.getItem(i)
      if (fragment is MultipleSelectionGalleryFragment) {
        fragment.loadData()
      }
    }
  }

  fun update(configuration: Configuration) {
    this.configuration = configuration
  }

  fun updateDuration(duration: Int) {
    this.duration = duration
  }

  fun updateSelection(selectedPathList: ArrayList<PhotoPath>) {
    // The list is stored for later rebuilds and also handed to any live gallery page, so the
    // change shows without commitChanges.
    this.selectedPathList = selectedPathList
    for (i in 0 until adapter.count) {
      val fragment = adapter.getItem(i)
      if (fragment is MultipleSelectionGalleryFragment) {
        fragment.updateSelection(selectedPathList)
      }
    }
  }

  /**
   * selectedAnimationType must be an index into the new supportedAnimations list.
   */
  fun updateType(selectedAnimationType: Int, supportedAnimations: List<AnimationType>) {
    this.selectedAnimationType = selectedAnimationType
    this.supportedAnimations = supportedAnimations
  }

  fun updatePathList(selectedPathList: ArrayList<PhotoPath>) {
    this.selectedPathList = selectedPathList
  }

  companion object {

    const val TAG: String = "FragmentAnimationOptions"

    private const val CONFIGURATION = "CONFIGURATION"
    private const val PHOTOS = "PHOTOS"
    private const val DURATION_KEY = "DURATION_KEY"

    fun newInstance(
      configuration: Configuration,
      selectedAnimationType: Int,
      supportedAnimations: List<AnimationType>,
      photoPathList: ArrayList<PhotoPath>,
      duration: Int
    ): FragmentAnimationOptions {
      val optionsFragment = FragmentAnimationOptions()
      val args = Bundle()
      args.putSerializable(CONFIGURATION, configuration)
      args.putInt("SELECTED_INDEX", selectedAnimationType)
      // Types are stored as ordinals, so the order of AnimationType values must stay the same
      // between writing and reading.
      args.putIntArray("SUPPORTED_ANIMATIONS", supportedAnimations.map { it.ordinal }.toIntArray())
      args.putParcelableArrayList(PHOTOS, photoPathList)
      args.putInt(DURATION_KEY, duration)
      optionsFragment.arguments = args
      return optionsFragment
    }

    enum class Configuration {
      PHOTO, OTHER
    }

  }
}
