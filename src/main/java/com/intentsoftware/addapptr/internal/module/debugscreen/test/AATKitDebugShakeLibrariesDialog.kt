/*
 * Shows a bottom-sheet debug dialog that lists libraries as HTML text under a configurable title
 * and app logo. onCreate inflates the layout once and keeps only the header variant that matches
 * the configured logo alignment. It then fills the message view, expands the sheet and installs
 * the root view as content.
 */
package com.intentsoftware.addapptr.internal.module.debugscreen.test

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.intentsoftware.addapptr.AATKitDebugScreenConfiguration
import com.intentsoftware.addapptr.databinding.AatkitDebugShakeDialogBinding
import com.intentsoftware.addapptr.internal.module.debugscreen.AATKitDebugInfo

internal class AATKitDebugShakeLibrariesDialog : AATKitDebugShakeBaseDialog {

    private var _binding: AatkitDebugShakeDialogBinding? = null
    /**
     * Non-null accessor for _binding that throws if read before onCreate has inflated the layout,
     * so every view access must happen in onCreate or later.
     */
    private val binding get() = _binding!!

    constructor(
        context: Context,
        configuration: AATKitDebugScreenConfiguration?,
        debugInfoObject: AATKitDebugInfo
    ) : super(context, configuration, debugInfoObject)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflating only when no binding exists means a repeated onCreate reuses the same view
        // tree instead of building a second one.
        if (_binding == null) {
            _binding = AatkitDebugShakeDialogBinding.inflate(LayoutInflater.from(context))
        }

        // Each alignment hides the other two logo containers and fills only its own header and
        // logo. A null configuration or alignment falls to the empty else, which leaves all three
        // containers visible and untitled.
        when (configuration?.logoAlignment) {
            AATKitDebugScreenConfiguration.AATKitShakeScreenLogoAlignment.Left -> {
                binding.logoRight.visibility = View.GONE
                binding.logoCenter.visibility = View.GONE
                binding.headerLeft.setText(configuration?.title)
                // A drawable takes priority over a resource id. If both are null, the logo view
                // keeps whatever image the layout gives it.
                if (configuration?.appLogoDrawable != null) {
                    binding.appLogoLeft.setImageDrawable(configuration?.appLogoDrawable)
                } else if (configuration?.appLogoFromResources != null) {
                    binding.appLogoLeft.setImageResource(configuration?.appLogoFromResources!!)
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
            AATKitDebugScreenConfiguration.AATKitShakeScreenLogoAlignment.Center -> {
                binding.logoRight.visibility = View.GONE
                binding.logoLeft.visibility = View.GONE
                binding.headerCenter.setText(configuration?.title)
                if (configuration?.appLogoDrawable != null) {
                    binding.appLogoCenter.setImageDrawable(configuration?.appLogoDrawable)
                } else if (configuration?.appLogoFromResources != null) {
                    binding.appLogoCenter.setImageResource(configuration?.appLogoFromResources!!)
                }
            }

            else -> {}
        }

        val dialogInfo = binding.debugDialogMessage
        dialogInfo.setHtmlText(createLibrariesHtmlInfoObject())
        // The state is set to expanded so the sheet opens fully rather than at its collapsed peek
        // height.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Content is installed last, after every view has been populated.
        setContentView(binding.root)
    }
}
