/*
 * Runs gradient create, update and delete through GradientManager on Dispatchers.IO. It reports
 * each outcome on resultData as a ConsumableEvent holding an action code (0 add, 1 edit, 2 remove)
 * and the gradient id. postValue is needed because the work runs off the main thread. If several
 * values are posted before the main thread handles them, observers see only the last one.
 */
package com.ixlevia.photostudio.visual.components.gradient

import app.dalrotec.list.SliderListAdapter
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlevia.photostudio.data.GradientTexture
import com.ixlevia.photostudio.utils.ConsumableEvent
import com.ixlevia.photostudio.utils.GradientManager
import gradient.ColorPosition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GradientDialogsViewModel : ViewModel() {

  val resultData = MutableLiveData<ConsumableEvent<GradientDialogResult>>()
  val closeEvents = MutableLiveData<ConsumableEvent<GradientDialogResult>>()

  /**
   * Only read by cancelPending, which does nothing while this is null.
   */
  var job : SliderListAdapter? = null

  fun addGradient(angle: Float, colors: Array<ColorPosition>, widthDivider: Int, heightDivider: Int, tileMode: Int) {
    viewModelScope.launch(Dispatchers.IO) {
      // The id returned by the manager is the one reported to observers.
      val gradientId = GradientManager.getInstance().createCustomGradient(angle.toDouble(), colors, widthDivider, heightDivider, tileMode)
      resultData.postValue(ConsumableEvent(GradientDialogResult(0, gradientId)))
    }
  }

  fun editGradient(id: Int, angle: Float, colors: Array<ColorPosition>, widthDivider: Int, heightDivider: Int, tileMode: Int) {
    viewModelScope.launch(Dispatchers.IO) {
      GradientManager.getInstance().updateCustomGradient(id, angle.toDouble(), colors, widthDivider, heightDivider, tileMode)
      resultData.postValue(ConsumableEvent(GradientDialogResult(1, id)))
    }
  }

  fun getTextureById(id: Int): GradientTexture = GradientManager.getInstance().getTexture(id)

  fun cancelPending() {
    if (job != null) {
      // Action 4 carries id -1 because no gradient is involved.
      closeEvents.postValue(ConsumableEvent(GradientDialogResult(4, -1)))
    }
  }

  fun removeGradient(id: Int) {
    viewModelScope.launch(Dispatchers.IO) {
      GradientManager.getInstance().deleteCustomGradient(id)
      resultData.postValue(ConsumableEvent(GradientDialogResult(2, id)))
    }
  }

  companion object
}
