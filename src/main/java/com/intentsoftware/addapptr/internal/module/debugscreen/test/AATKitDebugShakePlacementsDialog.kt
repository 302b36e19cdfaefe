/*
 * Shows the list of placements as a bottom-sheet dialog. When the dialog is shown, the sheet is
 * stretched to full screen height. The header is laid out from the configured logo alignment, and
 * a vertical RecyclerView is filled from createPlacementsList(). Tapping a text row opens a
 * placement info dialog for that row's placement. The binding is inflated once per dialog
 * instance, and setContentView runs last, after the header and list have been set up on it.
 */
package com.intentsoftware.addapptr.internal.module.debugscreen.test

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.R as MaterialR
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.intentsoftware.addapptr.AATKitDebugScreenConfiguration
import com.intentsoftware.addapptr.databinding.AatkitDebugShakeDialogWithRecyclerViewBinding
import com.intentsoftware.addapptr.internal.module.debugscreen.AATKitDebugInfo
import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.AATKitDebugShakeAdapter

import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.models.TextViewModel

internal class AATKitDebugShakePlacementsDialog(context: Context,
                                                configuration: AATKitDebugScreenConfiguration?,
                                                debugInfoObject: AATKitDebugInfo) :
    AATKitDebugShakeBaseDialog(context, configuration, debugInfoObject) {

    private var _binding: AatkitDebugShakeDialogWithRecyclerViewBinding? = null
    /**
     * Throws NullPointerException if read before onCreate has inflated _binding.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If onCreate runs again on the same dialog, the existing view tree is reused instead of
        // being inflated a second time.
        if(_binding == null) {
            _binding = AatkitDebugShakeDialogWithRecyclerViewBinding.inflate(LayoutInflater.from(context))
        }
        // Runs each time the dialog is shown. If the Material bottom sheet container is not found,
        // sizing is skipped and the default sheet behaviour stays.
        setOnShowListener {
            val bottomSheet: FrameLayout? = findViewById(MaterialR.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val layoutParams = bottomSheet.layoutParams
                val displayMetrics = bottomSheet.resources.displayMetrics
                val height = displayMetrics.heightPixels // ekran yüksekliğini al
                layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
                val behavior = BottomSheetBehavior.from(bottomSheet)
                // Setting the peek height to the full screen height makes the sheet open fully
                // expanded rather than partly collapsed. For example, a 2400-pixel-tall screen
                // gives a 2400-pixel peek.
                behavior.setPeekHeight(height)
            }
        }

        // A null configuration or alignment falls to the else branch. All three logo groups then
        // stay visible and no title is set.
        when(configuration?.logoAlignment) {
            AATKitDebugScreenConfiguration.AATKitShakeScreenLogoAlignment.Center -> {
                binding.logoRight.isVisible = false
                binding.logoLeft.isVisible = false
                binding.headerCenter.text = configuration?.title
                // An explicit drawable wins over a resource id. If neither is set, the image view
                // keeps whatever its layout defines.
                if (configuration?.appLogoDrawable != null) {
                    binding.appLogoCenter.setImageDrawable(configuration?.appLogoDrawable)
                } else if (configuration?.appLogoFromResources != null) {
                    binding.appLogoCenter.setImageResource(configuration?.appLogoFromResources!!)
                }
            }
            AATKitDebugScreenConfiguration.AATKitShakeScreenLogoAlignment.Left -> {
                binding.logoRight.isVisible = false
                binding.logoCenter.isVisible = false
                binding.headerLeft.text = configuration?.title
                if (configuration?.appLogoDrawable != null) {
                    binding.appLogoLeft.setImageDrawable(configuration?.appLogoDrawable)
                } else if (configuration?.appLogoFromResources != null) {
                    binding.appLogoLeft.setImageResource(configuration?.appLogoFromResources!!)
                }
            }
            AATKitDebugScreenConfiguration.AATKitShakeScreenLogoAlignment.Right -> {
                binding.logoCenter.isVisible = false
                binding.logoLeft.isVisible = false
                binding.headerRight.text = configuration?.title
                if (configuration?.appLogoDrawable != null) {
                    binding.appLogoRight.setImageDrawable(configuration?.appLogoDrawable)
                } else if (configuration?.appLogoFromResources != null) {
                    binding.appLogoRight.setImageResource(configuration?.appLogoFromResources!!)
                }
            }
            else -> {}
        }

        val mLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.layoutManager = mLayoutManager
        binding.recyclerView.adapter = AATKitDebugShakeAdapter().apply {
            // Receives the position captured when the row was bound. Only TextViewModel items
            // react; other item types are ignored.
            superAppCallback = { position ->
                if(position != RecyclerView.NO_POSITION) {
                    val item = items[position]
                    when(item) {
                        is TextViewModel -> {
                            // Each tap creates and shows a new info dialog instance.
                            AATKitDebugShakePlacementInfoDialog(context, configuration, debugInfoObject, item.placement).show()
                        }
                    }
                }
            }
            // The adapter starts empty, so the default autoNotify path triggers a full
            // notifyDataSetChanged.
            setItemList(createPlacementsList())
        }
        setContentView(binding.root)
    }
}
