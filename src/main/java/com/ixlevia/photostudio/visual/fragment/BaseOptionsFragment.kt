/*
 * Base for option panels that edit a component of type T. On attach it picks up whichever provider
 * and listener interfaces the host activity implements and drops them all on detach; on view
 * creation it sizes the miniature grid and routes the bottom bar's click, value and scroll bar
 * callbacks to this fragment. onStartChange and onStopChange bracket an edit: the history item for
 * an event is reported removed when the edit starts and added when it ends. Layout helpers derive
 * panel sizes from the bottom bar height, rowCount and dimension resources, and subclasses
 * override the empty hooks.
 */
package com.ixlevia.photostudio.visual.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.context.StudioLib
import app.listeners.ApplyPressedListener
import app.listeners.AsyncComponentSelectionHandler
import app.listeners.CustomScrollBarListener
import app.listeners.HistoryItemProvider
import app.listeners.LayerProvider
import app.listeners.PreviousComponentProvider
import app.listeners.ScrollBarTrackingListener
import app.listeners.ScrollBarValueListener
import app.listeners.ValueProvider
import com.ixlevia.posters.R
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.photostudio.visual.activities.BaseActivity
import com.ixlevia.photostudio.visual.components.BottomBar
import com.ixlevia.photostudio.visual.components.CustomScrollBar
import com.ixlevia.photostudio.visual.components.ProgressDialogFragment
import com.ixlevia.posters.history.BaseHistoryItem
import com.ixlevia.posters.history.HistoryManager

abstract class BaseOptionsFragment<T> : Fragment(), View.OnClickListener, ScrollBarValueListener, CustomScrollBarListener,
  ApplyPressedListener, ScrollBarTrackingListener {
  protected var selectedComponentProvider: ValueProvider? = null
  protected var previousSelectedComponentProvider: PreviousComponentProvider? = null
  protected var selectedLayerProvider: LayerProvider? = null
  protected var historyItemProvider: HistoryItemProvider<BaseHistoryItem>? = null
  /**
   * JvmName gives the generated accessors the JVM name component, so they do not clash with the
   * explicit getComponent and setComponent below.
   */
  @get:JvmName("component")
  @set:JvmName("component")
  var component: T? = null

  fun getComponent(): T? = component

  fun setComponent(component: T?) {
    this.component = component
  }
  protected var baseActivity: BaseActivity? = null

  private var historyChangedListener: HistoryManager.ItemChangeListener<BaseHistoryItem>? = null

  /**
   * The dialog is created on first access and the same instance is reused afterwards.
   */
  protected val progressDialogFragment: ProgressDialogFragment by lazy { ProgressDialogFragment() }

  @get:JvmName("bottomBarView")
  @set:JvmName("bottomBarView")
  protected lateinit var bottomBar: BottomBar

  protected fun getBottomBar(): BottomBar = bottomBar

  protected var miniatureSize = 0
  protected var columnsNum = 0
  /**
   * Fixed when the fragment is constructed: 4 on a tablet in landscape, otherwise 3; it serves
   * both as the landscape column count and as the row multiplier in getBaseContentSize.
   */
  protected var rowCount: Int = if (StudioLib.isTabletLandscape()) {
    4
  } else {
    3
  }

  protected var isStateRestored = false

  open fun onNewComponentSelected() {
  }

  /**
   * Waits for the activity's restore job when the activity supports it; the fragment may detach
   * while suspended, so the synchronous hook runs only if it is still added.
   */
  open suspend fun onNewComponentSelectedAsync() {
    val activity = activity
    if (activity is AsyncComponentSelectionHandler) {
      activity.awaitRestoreJob()
    }

    // Fragment not attached
    if (!isAdded) {
      return
    }

    onNewComponentSelected()
  }

  open fun onOldComponentDeselected() {    
  }

  /**
   * miniatureSize comes from the bottom bar height; portrait columns are the screen width divided
   * by miniature size plus spacing, truncated, e.g. 1080 / (100 + 8) = 10 columns, while landscape
   * simply reuses rowCount.
   */
  private fun calcMiniatureSize() {
    val screenSizes = intArrayOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
    
    miniatureSize = StudioLib.getBottomBarHeight()
    
    if (StudioLib.isLandscape()) {
      columnsNum = rowCount;
    } else {
      val margin = resources.getDimensionPixelSize(R.dimen.miniature_spacing)
      val miniatureWithMarginSize = (resources.getDimensionPixelSize(R.dimen.miniature_size) + margin)
      columnsNum = (screenSizes[0].toFloat() / miniatureWithMarginSize).toInt()
    }
  }

  /**
   * Relies on miniatureSize from calcMiniatureSize, otherwise it is 0; e.g. size 150, spacing 10
   * and 3 rows give 450 + 40 = 490 in landscape, and portrait drops a third of a miniature for
   * 440.
   */
  protected fun getBaseContentSize(): Int {
    val spacing = resources.getDimensionPixelSize(R.dimen.miniature_spacing)
    return if (StudioLib.isLandscape()) {
      miniatureSize * rowCount + spacing * (rowCount + 1)
    } else {
      miniatureSize * rowCount + spacing * (rowCount + 1) - miniatureSize / 3
    }
  }

  /**
   * In landscape layout the picker is as wide as the base content, spans the screen height minus
   * the status bar and is pinned to the parent's end; otherwise it is full width, base-content
   * tall and sits above the bottom bar.
   */
  protected open fun getColorPickerParams(): ViewGroup.LayoutParams {
    val metrics = resources.displayMetrics

    val width = if (StudioLib.isLandscapeLayout()) {
      getBaseContentSize()
    } else {
      metrics.widthPixels
    }

    val height = if (StudioLib.isLandscapeLayout()) {
      metrics.heightPixels - ResourceUtils.getStatusBarHeight(context)
    } else {
      getBaseContentSize()
    }

    val params = ConstraintLayout.LayoutParams(width, height)

    if (StudioLib.isLandscapeLayout()) {
      params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
      params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
      params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
    } else {
      params.bottomToTop = R.id.bottom_bar
      params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
      params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
    }

    return params
  }

  /**
   * Reading bottomBar before onViewCreated assigns it throws, so callers can check this first.
   */
  protected val isBottomBarInitialized: Boolean
    get() = ::bottomBar.isInitialized

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Each interface is checked separately, so the activity may implement any subset and the
    // missing ones stay null.
    if (context is ValueProvider) {
      selectedComponentProvider = context
    }
    if (context is PreviousComponentProvider) {
      previousSelectedComponentProvider = context
    }
    if (context is LayerProvider) {
      selectedLayerProvider = context
    }
    if (context is HistoryItemProvider<*>) {
      // The generic type is erased at runtime, so this cast does not verify the item type.
      historyItemProvider = context as HistoryItemProvider<BaseHistoryItem>
    }
    if (context is BaseActivity) {
      baseActivity = context
    }
    if (context is HistoryManager.ItemChangeListener<*>) {
      historyChangedListener = context as HistoryManager.ItemChangeListener<BaseHistoryItem>
    }
  }
  
  /**
   * Clearing every reference keeps the fragment from holding on to the activity after detach.
   */
  override fun onDetach() {
    super.onDetach()
    selectedComponentProvider = null
    historyItemProvider = null
    previousSelectedComponentProvider = null
    selectedLayerProvider = null
    baseActivity = null
    historyChangedListener = null
  }

  protected fun onStartChange() {
    onStartChange("COMMON")
  }

  protected fun onStopChange() {
    onStopChange("COMMON")
  }

  /**
   * Nothing happens if there is no provider, no item for the event or no change listener.
   */
  protected  fun onStartChange(event: String) {
    val provider = historyItemProvider
    val historyItem = provider?.getItem(event)
    
    if (historyItem != null) {
      historyChangedListener?.onItemRemoved(historyItem)
    }
  }

  protected  fun onStopChange(event: String) {
    val historyItem = historyItemProvider?.getItem(event)
    if (historyItem != null) {
      historyChangedListener?.onItemAdded(historyItem)      
    }
  }

  override fun onStartTrackingTouch(scrollBar: CustomScrollBar) {
    // left empty
  }

  open fun hideOptions() {
    // left empty
  }

  override fun onValueChanged(scrollBar: CustomScrollBar) {
    // left empty
  }

  /**
   * Releasing the scroll bar delivers the final value through onValueChanged, so subclasses that
   * override only that method also see the end of a drag.
   */
  override fun onStopTrackingTouch(scrollBar: CustomScrollBar) {
    onValueChanged(scrollBar)
  }

  override fun onClick(v: View) {
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    
    // Runs before any subclass code that follows its super call, so grid sizes are ready when
    // subclasses build their views.
    calcMiniatureSize()

    // The layout is expected to contain a BottomBar with this id, otherwise the listener calls
    // below fail.
    val bottomBar = view.findViewById<BottomBar>(R.id.bottom_bar)
    this.bottomBar = bottomBar
    bottomBar.setOnClickListener(this)
    bottomBar.setOnValueChangeListener(this)
    bottomBar.setCustomScrollBarListener(this)
  }

  override fun onApplyPressed() {
  }

  /**
   * False reports the back press as not handled by this fragment.
   */
  override fun onBackPressed(): Boolean {
    return false
  }

  /**
   * Returns true only when the parent fragment implements ApplyPressedListener and has been
   * notified.
   */
  protected fun notifyParentFragmentOnApplyPressed(): Boolean {
    val parent = parentFragment

    return if (parent is ApplyPressedListener) {
      parent.onApplyPressed()
      true
    } else {
      false
    }
  }

  companion object {
    const val OLD_STATE_KEY = "OLD_STATE_KEY"
    const val NEW_STATE_KEY = "NEW_STATE_KEY"
  }
}
