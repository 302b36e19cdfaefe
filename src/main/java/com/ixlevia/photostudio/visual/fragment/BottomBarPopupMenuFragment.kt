/*
 * Shows a list of menu items in a dialog window placed directly above an anchor view and sized to
 * its width. newInstance stores the items and anchor id in the arguments, and onViewCreated reads
 * them to fill a FastAdapter list. A click passes the item identifier to the listener and
 * dismisses the dialog. The listener comes from setClickListener, or from the parent fragment or
 * activity when the fragment attaches. The window is repositioned when the view is created, when
 * the anchor's layout changes and when the soft keyboard closes; onDestroyView detaches these
 * hooks.
 */
package com.ixlevia.photostudio.visual.fragment

import android.content.Context
import android.content.ContextWrapper
import android.app.Activity
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.miniature.MenuItemWrapper
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.PopupMenuItem
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.addFragmentAttachedListener
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import kotlinx.coroutines.launch

class BottomBarPopupMenuFragment : DialogFragment(R.layout.fragment_bottom_bar_menu),
  SoftKeyboardWatcher.KeyboardListener {

  private val itemAdapter = ItemAdapter<IItem<out RecyclerView.ViewHolder>>()
  private val fastAdapter = FastAdapter.with(itemAdapter)
  private var anchorId: Int = 0
  private var bottomBarPopupMenuItemListener: BottomBarPopupMenuItemListener? = null
  private var softKeyboardStateWatcher: SoftKeyboardWatcher? = null
  private val anchorViewRect = Rect()
  /**
   * Kept as one instance so onDestroyView can remove the same reference. The isAdded check matters
   * because placeWindowAboveAnchorView calls requireActivity, which throws once the fragment is
   * detached.
   */
  private val layoutChangeListener =
    View.OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
      if (isAdded) {
        view.getGlobalVisibleRect(anchorViewRect)
        placeWindowAboveAnchorView(anchorViewRect)
      }
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(STYLE_NO_TITLE, R.style.PopupMenuDialog)
  }

  private fun createAdapter(): FastAdapter<IItem<out RecyclerView.ViewHolder>> {
    // A missing or wrongly typed ARG_ITEMS argument yields an empty menu rather than a crash.
    @Suppress("UNCHECKED_CAST")
    val list: ArrayList<PopupMenuItem> = (arguments?.get(ARG_ITEMS) as? ArrayList<PopupMenuItem>) ?: arrayListOf()
    itemAdapter.add(list.map { MenuItemWrapper(it) })
    fastAdapter.onClickListener = { view, _, item, _ ->
      bottomBarPopupMenuItemListener?.onBottomBarPopupMenuItemSelected(view, item.identifier)
      dismiss()
      false
    }
    return fastAdapter
  }

  override fun onDestroyView() {
    super.onDestroyView()

    // Removal only happens if the anchor can still be found by anchorId at this point.
    findAnchorView()?.run {
      removeOnLayoutChangeListener(layoutChangeListener)
    }
    bottomBarPopupMenuItemListener = null
    softKeyboardStateWatcher?.removeAllListeners()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // When no anchor argument was set, the bottom bar is used.
    anchorId = (arguments?.get(ARG_ANCHOR) as? Int) ?: R.id.bottom_bar

    val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
    recyclerView.layoutManager = LinearLayoutManager(requireContext())
    recyclerView.adapter = createAdapter()

    softKeyboardStateWatcher = SoftKeyboardWatcher(requireActivity())
      .also { it.addListener(this) }

    findAnchorView()?.run {
      addOnLayoutChangeListener(layoutChangeListener)
      getGlobalVisibleRect(anchorViewRect)
      placeWindowAboveAnchorView(anchorViewRect)
    }
  }

  private fun findAnchorView(): View? {
    // Without a parent fragment the whole activity is searched. Otherwise only the parent's view
    // is searched, giving null if that view no longer exists.
    if (parentFragment == null) {
      return requireActivity().findViewById(anchorId)
    }
    return parentFragment?.view?.findViewById(anchorId)
  }

  // Aligns the dialog's bottom edge with the anchor's top edge, matching the anchor's width
  private fun placeWindowAboveAnchorView(anchorViewRect: Rect) {
    val contentView = requireActivity().findViewById<View>(android.R.id.content)

    dialog?.window?.run {
      val screenRect = Rect()

      contentView.getGlobalVisibleRect(screenRect)

      setGravity(Gravity.BOTTOM or Gravity.START)
      // Content behind the popup stays undimmed.
      clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
      attributes?.run {
        width = anchorViewRect.width()
        x = anchorViewRect.left - screenRect.left
        // With BOTTOM gravity, y is the distance up from the content's bottom edge. For example,
        // content top 80 and height 1920 (bottom 2000) with anchor top 1850 give y = 1920 + 80 -
        // 1850 = 150, so the dialog's bottom rests on the anchor's top. Anchor left 40 with
        // content left 0 gives x = 40.
        y = screenRect.height()  + screenRect.top - anchorViewRect.top
        // Assigning the attributes back is what applies the changed width and offsets to the
        // window.
        attributes = this
      }
    }
  }

  override fun show(manager: FragmentManager, tag: String?) {
    // Takes the click listener from the parent fragment or, failing that, the activity
    manager.addFragmentAttachedListener { fragment ->
      if (fragment is BottomBarPopupMenuFragment) {
        // A listener found on the parent fragment or the activity replaces one given through
        // setClickListener. The else branch keeps the existing listener.
        bottomBarPopupMenuItemListener =
          when {
            fragment.parentFragment is BottomBarPopupMenuItemListener -> {
              fragment.parentFragment as BottomBarPopupMenuItemListener
            }

            fragment.requireActivity() is BottomBarPopupMenuItemListener -> {
              fragment.requireActivity() as BottomBarPopupMenuItemListener
            }

            else -> bottomBarPopupMenuItemListener
          }
      }
    }

    super.show(manager, tag)
  }

  fun show(fragmentManager: FragmentManager){
    show(fragmentManager, TAG)
  }

  fun setClickListener(listener: BottomBarPopupMenuItemListener): BottomBarPopupMenuFragment {
    bottomBarPopupMenuItemListener = listener
    return this
  }

  fun show(context: Context) {
    // The context must unwrap to an AppCompatActivity; otherwise the cast throws
    // ClassCastException.
    show((context.unwrap() as AppCompatActivity).supportFragmentManager)
  }

  override fun onSoftKeyboardOpened(availableHeightInPx: Int) {}

  override fun onSoftKeyboardClosed() {
    // The position is recomputed because closing the keyboard can move the anchor.
    lifecycleScope.launch {
      findAnchorView()?.run {
        this.getGlobalVisibleRect(anchorViewRect)
        placeWindowAboveAnchorView(anchorViewRect)
      }
    }
  }

  private fun Context.unwrap(): Activity {
    var context = this
    // Peels ContextWrapper layers until an Activity is reached. If the chain ends at a
    // non-Activity context, the cast below throws.
    while (context !is Activity && context is ContextWrapper) {
      context = context.baseContext
    }
    return context as Activity
  }

  companion object {
    private const val TAG = "PopupMenuFragment"
    private const val ARG_ITEMS = "ARG_ITEMS"
    private const val ARG_ANCHOR = "ARG_ANCHOR"

    @JvmStatic
    fun newInstance(items: ArrayList<PopupMenuItem>, anchorId: Int = R.id.bottom_bar): BottomBarPopupMenuFragment {
      val fragment = BottomBarPopupMenuFragment()
      val args = Bundle()

      args.putInt(ARG_ANCHOR, anchorId)
      // createAdapter reads these items back under the same key.
      args.putParcelableArrayList(ARG_ITEMS, items)
      fragment.arguments = args

      return fragment
    }
  }
}
