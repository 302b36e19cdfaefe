/*
 * Extends the base options fragment with a RecyclerView taken from the layout, helpers to save,
 * restore and clamp its scroll position, and dialogs for deleting custom textures. onViewCreated
 * grabs the list, turns off change animations and makes one view clickable; onDestroyView detaches
 * the adapter. The deletion dialogs go through TextureRepository, then run the caller's callback
 * and show a toast anchored to the bottom bar.
 */
package com.ixlevia.photostudio.visual.fragment

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.PopupMenuItem
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.visual.components.AppToast
import com.ixlevia.photostudio.visual.components.OnRecyclerViewItemClickListener

open class BaseOptionsFragmentWithRecyclerView<T> : BaseOptionsFragment<T>(), OnRecyclerViewItemClickListener,
  BottomBarPopupMenuItemListener {
  protected lateinit var recyclerView: RecyclerView
  protected var recyclerSavedState: Parcelable? = null

  override fun onBottomBarPopupMenuItemSelected(v: View?, id: Long) {
    // left empty
  }

  override fun onRecyclerViewItemClick(adapter: RecyclerView.Adapter<*>, view: View, position: Int, id: Long): Boolean {
    return false
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val progressView = view.findViewById<View>(R.id.progress_bar)
    val result = view.findViewById<RecyclerView>(R.id.recycler_view)
    (result.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
    recyclerView = result

    // Only one of the two views is made clickable: the progress bar when the layout has one,
    // otherwise the list.
    if (progressView == null) {
      recyclerView.isClickable = true
    } else {
      progressView.isClickable = true
    }
  }

  open fun showDownloadedPackContent(packId: Int) {
    // left empty
  }
  
  override fun onDestroyView() {
    super.onDestroyView()
    // The fragment outlives its view, so the adapter is detached from the destroyed RecyclerView
    // here.
    recyclerView.adapter = null
  }
  
  /**
   * The saved state is applied once and then cleared, so later calls do nothing until it is saved
   * again.
   */
  protected fun restoreRecyclerViewScrollState() {
    if (recyclerSavedState != null) {
      recyclerView.layoutManager?.onRestoreInstanceState(recyclerSavedState)
      recyclerSavedState = null
    }
  }

  protected fun saveRecyclerViewScrollState() {
    // Stays null when the list has no layout manager, which makes a later restore a no-op.
    recyclerSavedState = recyclerView.layoutManager?.onSaveInstanceState()
  }

  protected fun scrollToPosition(position: Int) {
    // Negative positions, such as -1 returned when an item was not found, fall back to the top of
    // the list.
    if (position > -1) {
      recyclerView.scrollToPosition(position)
    } else {
      recyclerView.scrollToPosition(0)
    }
  }

  /**
   * Confirming removes every custom texture, then runs the callback and shows a toast; cancelling
   * only closes the dialog.
   */
  protected fun showRemoveAllCustomTexturesDialog(callback: () -> Unit) {
    AlertDialog.Builder(requireContext())
      .setTitle(R.string.are_you_sure_to_delete_all)
      .setCancelable(true)
      .setPositiveButton(resources.getString(R.string.delete)) { _, _ ->
        TextureRepository.getInstance().removeAllCustomTextures()
        callback()
        AppToast.showAnchoredFromResource(bottomBar, R.string.deleted_all_custom_textures, duration = AppToast.Duration.SHORT)
      }
      .setNegativeButton(resources.getString(R.string.cancel), null)
      .show()
  }

  /**
   * Same flow as the remove-all dialog, limited to the texture with the given id.
   */
  protected fun showRemoveCustomTextureDialog(textureId: Int, callback: () -> Unit) {
    AlertDialog.Builder(requireContext())
      .setTitle(R.string.are_you_sure_to_delete_this)
      .setCancelable(true)
      .setPositiveButton(resources.getString(R.string.delete)) { _, _ ->
        TextureRepository.getInstance().removeCustomTexture(textureId)
        callback()
        AppToast.showAnchoredFromResource(bottomBar, R.string.texture_was_deleted, duration = AppToast.Duration.SHORT)
      }
      .setNegativeButton(resources.getString(R.string.cancel), null)
      .create()
      .show()
  }

  protected fun showRemoveTexturesMenu(textureId: Int) {
    val menuItems = ArrayList<PopupMenuItem>()
    // The single-texture entry is offered only for custom ids, while remove-all is always listed.
    if (TextureRepository.isCustomId(textureId)) {
      val item = PopupMenuItem(
        R.id.li_remove_texture, R.drawable.ic_delete,
        R.string.remove_texture
      )
      menuItems.add(item)
    }
    val removeAllItem =
      PopupMenuItem(R.id.li_remove_all_textures, R.drawable.ic_remove_all, R.string.remove_all_textures)
    menuItems.add(removeAllItem)
    BottomBarPopupMenuFragment.newInstance(menuItems).show(childFragmentManager)
  }
}
