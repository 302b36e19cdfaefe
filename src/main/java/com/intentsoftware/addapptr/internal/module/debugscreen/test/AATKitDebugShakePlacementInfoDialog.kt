/*
 * Shows a full-height bottom-sheet debug dialog that summarises one placement. It covers name,
 * type, banner reload interval, ad-quality flag, loading state, and the loaded and last-shown
 * network names. The constructor stores the PlacementDebugInfo. onCreate inflates the layout once,
 * stretches the sheet when shown, sets up the header for the logo alignment, copies each field
 * into its text view and sets the root as content. When the placement has any history, a button
 * opens AATKitDebugShakePlacementCreativeHistoryDialog for the same placement.
 */
package com.intentsoftware.addapptr.internal.module.debugscreen.test

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.intentsoftware.addapptr.AATKitDebugScreenConfiguration
import com.intentsoftware.addapptr.databinding.AatkitDebugShakePlacementInfoBinding
import com.intentsoftware.addapptr.internal.module.debugscreen.AATKitDebugInfo
import com.intentsoftware.addapptr.internal.module.debugscreen.PlacementDebugInfo

internal class AATKitDebugShakePlacementInfoDialog : AATKitDebugShakeBaseDialog {
    private val placementDebugInfo: PlacementDebugInfo
    private var _binding: AatkitDebugShakePlacementInfoBinding? = null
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

        // Inflating only when no binding exists lets a repeated onCreate reuse the same views.
        if (_binding == null) {
            _binding = AatkitDebugShakePlacementInfoBinding.inflate(LayoutInflater.from(context))
        }

        // Stretch the bottom sheet to the full screen height once shown
        setOnShowListener {
            // The container is looked up at show time because it only exists after setContentView
            // at the end of onCreate. Its height is set to match the parent, and the peek height
            // becomes the screen height in pixels so the sheet opens at full height.
            val bottomSheet = findViewById<FrameLayout>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val layoutParams = bottomSheet.layoutParams
                if (layoutParams != null) {
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.peekHeight = bottomSheet.resources.displayMetrics.heightPixels
            }
        }

        // Only the header and logo for the configured alignment stay visible, and a drawable is
        // preferred over a resource id. A null configuration or alignment takes the empty else and
        // leaves all three variants shown.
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

        binding.placementNameText.setText(placementDebugInfo.placementName)
        binding.placementTypeText.setText(placementDebugInfo.placementType)

        // for banners only
        if (placementDebugInfo.bannerAutoReloadInterval != 0L) {
            // Any non-zero interval is shown as its plain number, so 30L appears as "30" with no
            // unit added.
            binding.placementIntervalText.setText(placementDebugInfo.bannerAutoReloadInterval.toString())
        } else {
            // A zero interval hides the label, value and divider together, so no empty row or
            // stray divider remains.
            binding.placementInterval.visibility = View.GONE
            binding.placementIntervalText.visibility = View.GONE
            binding.placementIntervalDivider.visibility = View.GONE
        }

        // Boolean flags are rendered as "true" or "false" through toString().
        binding.placementAdqualityText.setText(placementDebugInfo.isAdQualityActive.toString())
        binding.placementLoadedAdsText.setText(placementDebugInfo.loadedAdsNetworkName)
        // Network names are made selectable so they can be copied; the boolean rows are not.
        binding.placementLoadedAdsText.setTextIsSelectable(true)
        binding.placementIsLoadingNewAdText.setText(placementDebugInfo.isLoadingNewAd.toString())
        binding.placementLastShownAdText.setText(placementDebugInfo.lastShownAdNetworkName)
        binding.placementLastShownAdText.setTextIsSelectable(true)

        // Null and empty history both hide the button, so the history dialog is never offered with
        // nothing to list.
        if (placementDebugInfo.placementHistory == null || placementDebugInfo.placementHistory?.size == 0) {
            binding.buttonCreativesHostory.visibility = View.GONE
        } else {
            // Each click builds and shows a fresh history dialog, passing on this dialog's
            // context, configuration, debug info and placement.
            binding.buttonCreativesHostory.setOnClickListener {
                AATKitDebugShakePlacementCreativeHistoryDialog(
                    context,
                    configuration,
                    debugInfoObject,
                    placementDebugInfo
                ).show()
            }
        }

        // Content is set last, once every field and the button have been configured.
        setContentView(binding.root)
    }
}
