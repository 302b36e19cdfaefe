/*
 * Shows a full-height bottom-sheet debug dialog that lists one placement's creative history in a
 * vertical RecyclerView. The constructor stores the PlacementDebugInfo. onCreate inflates the
 * layout once, registers a show listener that stretches the sheet, and sets up the header for the
 * chosen logo alignment. It then turns the placement data into adapter items and finally sets the
 * root view as content. The placement info dialog opens this dialog from its history button,
 * passing the same placement.
 */
package com.intentsoftware.addapptr.internal.module.debugscreen.test

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.intentsoftware.addapptr.AATKitDebugScreenConfiguration
import com.intentsoftware.addapptr.databinding.AatkitDebugShakeDialogWithRecyclerViewBinding
import com.intentsoftware.addapptr.internal.module.debugscreen.AATKitDebugInfo
import com.intentsoftware.addapptr.internal.module.debugscreen.PlacementDebugInfo
import com.intentsoftware.addapptr.internal.module.debugscreen.test.recyclerview.AATKitDebugShakeAdapter

internal class AATKitDebugShakePlacementCreativeHistoryDialog : AATKitDebugShakeBaseDialog {
    /**
     * Placement whose history is listed; it is fixed at construction and turned into rows in
     * onCreate.
     */
    private val placementDebugInfo: PlacementDebugInfo
    private var _binding: AatkitDebugShakeDialogWithRecyclerViewBinding? = null
    /**
     * Non-null accessor that throws if used before onCreate has inflated the layout.
     */
    private val binding get() = _binding!!

    constructor(
        context: Context,
        configuration: AATKitDebugScreenConfiguration?,
        debugInfoObject: AATKitDebugInfo,
        placementDebugInfo: PlacementDebugInfo
    ) : super(context, configuration, debugInfoObject) {

        this.placementDebugInfo = placementDebugInfo
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflating only when no binding exists means a repeated onCreate reuses the existing
        // views.
        if (_binding == null) {
            _binding = AatkitDebugShakeDialogWithRecyclerViewBinding.inflate(LayoutInflater.from(context))
        }

        // Stretch the bottom sheet to the full screen height once shown
        setOnShowListener {
            // The material design_bottom_sheet container only exists once content has been set,
            // and that happens at the end of onCreate. The lookup is therefore deferred to show
            // time, and a null result simply skips the resizing.
            val bottomSheet = findViewById<FrameLayout>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val layoutParams = bottomSheet.layoutParams
                if (layoutParams != null) {
                    // MATCH_PARENT lets the sheet container grow to the full parent height instead
                    // of wrapping its content.
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                val behavior = BottomSheetBehavior.from(bottomSheet)
                // A peek height equal to the screen height makes even the collapsed state full
                // height. For example, on a 2400-pixel-tall display the sheet peeks at 2400 px.
                behavior.peekHeight = bottomSheet.resources.displayMetrics.heightPixels
            }
        }

        // Only the container for the configured alignment stays visible and receives the title and
        // logo, with a drawable preferred over a resource id. A null configuration or alignment
        // hits the empty else, leaving all three visible.
        when (configuration?.logoAlignment) {
            AATKitDebugScreenConfiguration.AATKitShakeScreenLogoAlignment.Left -> {
                binding.logoRight.visibility = View.GONE
                binding.logoCenter.visibility = View.GONE
                binding.headerLeft.setText(configuration?.title)
                if (configuration?.appLogoDrawable != null) {
                    binding.appLogoLeft.setImageDrawable(configuration?.appLogoDrawable)
                } else if (configuration?.appLogoFromResources != null) {
                    binding.appLogoLeft.setImageResource(configuration?.appLogoFromResources!!)
                }
            }
            AATKitDebugScreenConfiguration.AATKitShakeScreenLogoAlignment.Center -> {
                binding.logoLeft.visibility = View.GONE
                binding.logoRight.visibility = View.GONE
                binding.headerCenter.setText(configuration?.title)
                if (configuration?.appLogoDrawable != null) {
                    binding.appLogoCenter.setImageDrawable(configuration?.appLogoDrawable)
                } else if (configuration?.appLogoFromResources != null) {
                    binding.appLogoCenter.setImageResource(configuration?.appLogoFromResources!!)
                }
            }
            AATKitDebugScreenConfiguration.AATKitShakeScreenLogoAlignment.Right -> {
                binding.logoLeft.visibility = View.GONE
                binding.logoCenter.visibility = View.GONE
                binding.headerRight.setText(configuration?.title)
                if (configuration?.appLogoDrawable != null) {
                    binding.appLogoRight.setImageDrawable(configuration?.appLogoDrawable)
                } else if (configuration?.appLogoFromResources != null) {
                    binding.appLogoRight.setImageResource(configuration?.appLogoFromResources!!)
                }
            }

            else -> {}
        }

        // Vertical, non-reversed layout, so rows run top to bottom in list order.
        val recyclerManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        binding.recyclerView.layoutManager = recyclerManager

        val adapter = AATKitDebugShakeAdapter()
        adapter.superAppCallback = { superAppPosition ->
            if (superAppPosition != RecyclerView.NO_POSITION) {
                adapter.items[superAppPosition]
            }
        }
        with(adapter) {
            // The placement info is converted into adapter items by
            // createPlacementFromPlacementDebugInfo and handed over before the adapter is attached
            // to the list.
            setItemList(createPlacementFromPlacementDebugInfo(placementDebugInfo))
        }
        binding.recyclerView.adapter = adapter
        // Content is set last, after the header and list are configured.
        setContentView(binding.root)
    }
}
