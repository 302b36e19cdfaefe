/*
 * Connects an ad's feedback button to a reason-picking dialog and sends the chosen reason to a
 * remote logger. A button click notifies the listener, then builds a dialog through the injected
 * factory with the current reasons and framework version. A selected reason is packed into reason,
 * ad-info and SDK log nodes and logged, and the listener then learns whether a reason was chosen.
 * Ad info and reasons are mutable state set from outside, so setInfo has to run before a user
 * picks a reason for anything to be logged. Button size and visibility changes are dispatched to
 * the main thread.
 */
package com.smartadserver.android.library.coresdkdisplay.components.customerfeedback

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.smartadserver.android.library.coresdkdisplay.components.remotelogger.node.SCSLogSDKNode
import com.smartadserver.android.library.coresdkdisplay.network.SCSNetworkInfo
import com.smartadserver.android.library.coresdkdisplay.util.AppUtil
import com.smartadserver.android.library.coresdkdisplay.util.CoreLibraryInfo
import com.smartadserver.android.library.coresdkdisplay.util.CoreLibraryInfoImpl
import com.smartadserver.android.library.coresdkdisplay.util.DeviceInfo
import com.smartadserver.android.library.coresdkdisplay.util.SCSAppUtil
import com.smartadserver.android.library.coresdkdisplay.util.SCSButtonSize
import com.smartadserver.android.library.coresdkdisplay.util.SCSConstants
import com.smartadserver.android.library.coresdkdisplay.util.SCSDeviceInfo
import com.smartadserver.android.library.coresdkdisplay.util.ccpastring.SCSCcpaString
import com.smartadserver.android.library.coresdkdisplay.util.gppstring.SCSGppString
import com.smartadserver.android.library.coresdkdisplay.util.tcfstring.SCSTcfString
import feedbacklogger.RemoteLogger
import feedbacklognode.InfoLogNode
import feedbacklognode.ReasonLogNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The suppression covers the hard-coded placeholder text set on the TextView below.
 */
@SuppressLint("SetTextI18n")
internal class SCSCustomerFeedbackControllerImpl(
    context: Context,
    private val frameworkVersionString: String,
    private val customerFeedbackRemoteLogger: RemoteLogger,
    customerFeedbackButton: CustomerFeedbackButton,
    private val coreLibraryInfo: CoreLibraryInfo = CoreLibraryInfoImpl.getSharedInstance(),
    private val appUtil: AppUtil = SCSAppUtil.getSharedInstance(context),
    private val deviceInfo: DeviceInfo = SCSDeviceInfo,
    private val customerFeedbackDialogFactory: (
        context: Context,
        customerFeedbackReasons: List<CustomerFeedbackReason>,
        frameworkVersion: String
    ) -> CustomerFeedbackDialog = { ctx, reasons, version ->
        SCSCustomerFeedbackDialogImpl(ctx, reasons, version)
    },
) : CustomerFeedbackController {
    // Optional receiver of request and close events; while it is null, those events are not
    // reported.
    override var listener: CustomerFeedbackListener? = null

    // Taken once from the button at construction; all later size, visibility and context lookups
    // go through this view.
    override val customerFeedbackButtonView = customerFeedbackButton.view

    // Built only on first access, then reused: a RelativeLayout holding one 12sp text centered
    // both horizontally and vertically.
    override val placeholderView by lazy {
        RelativeLayout(context).apply {
            addView(
                TextView(context).apply {
                    text = "The ad was closed by Lumora."
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                },
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
            )
        }
    }

    // Default reasons are built from the constants' id/text pairs and sorted ascending by id, so
    // ids 3, 1, 2 become 1, 2, 3. setReasons replaces this list wholesale.
    private var reasons: List<CustomerFeedbackReason> = SCSConstants.CustomerFeedback.DEFAULT_REASONS
        .mapNotNull { (id, text) -> CustomerFeedbackReason(id, text) }
        .sortedWith(ReasonComparator())
        .toList()

    // Ad and consent context used for logging; it stays null until setInfo, and while it is null a
    // chosen reason is not logged.
    private var info: CustomerFeedbackInfo? = null


    init {
        // The listener hears about the request before the dialog opens, and a new dialog is built
        // on every click.
        customerFeedbackButton.setClickListener {
            listener?.onCustomerFeedbackRequested()

            // The context is read from the button's root view at click time, not from the
            // constructor context.
            val context = customerFeedbackButtonView.rootView.context
            showDialog(context)
        }
    }

    private fun showDialog(context: Context) {
        customerFeedbackDialogFactory(
            context,
            reasons,
            frameworkVersionString,
        ).apply {
            setSelectionListener(object : CustomerFeedbackDialog.SelectionListener {
                override fun onReasonSelected(selectedReason: CustomerFeedbackReason?) {
                    // A null reason means the dialog closed without a choice: nothing is logged
                    // and the listener gets false. Otherwise the reason is forwarded first and the
                    // listener gets true, even if forwarding logged nothing because info was
                    // unset.
                    val reasonSelected = selectedReason?.let {
                        forwardReason(selectedReason)
                        true
                    } ?: false

                    listener?.onCustomerFeedbackClosed(reasonSelected)
                }
            })
            show()
        }
    }

    // Builds three log nodes from the reason, the stored info and app/device data, and sends them
    // in one call with the reason text as the message; does nothing when info is null.
    private fun forwardReason(reason: CustomerFeedbackReason) {
        info?.let { info ->
            val log = reason.text
            val reasonNode = ReasonLogNode(
                reason.id,
                reason.text
            )
            val infoNode = InfoLogNode(
                info.siteId,
                info.pageId,
                info.formatId,
                info.placementId,
                info.creativeId,
                info.campaignId,
                info.advertiserId,
                info.networkId
            )
            // Only the TCF string and consent flag come from info; the GPP, TCF and CCPA versions
            // and the remaining consent fields are fixed to unknown or blank values, and the
            // implementation type follows info.isPrimary.
            val sdkNode = SCSLogSDKNode(
                info.publisherId,
                info.sitePageId,
                info.instanceId,
                null,
                coreLibraryInfo.getVersion(),
                appUtil.getAppName(),
                appUtil.getAppBundle(),
                appUtil.getAppVersion(),
                Build.MODEL,
                Build.VERSION.RELEASE,
                info.consent.tcString,
                info.consent.isConsent,
                "",
                "",
                SCSGppString.GppVersion.GPP_V_UNKNOWN,
                false,
                "",
                false,
                SCSTcfString.TcfVersion.TCF_VERSION_UNKNOWN,
                "",
                false,
                SCSCcpaString.CcpaVersion.CCPA_VERSION_UNKNOWN,
                SCSNetworkInfo.sharedInstance().connectionType,
                if (info.isPrimary) SCSLogSDKNode.SdkImplementationType.PRIMARY else SCSLogSDKNode.SdkImplementationType.SECONDARY,
                deviceInfo.getUniqueIdentifier(),
                info.requestId,
                info.sessionId,
                info.logId,
            )
            customerFeedbackRemoteLogger.log(
                log,
                listOf(reasonNode, infoNode, sdkNode),
            )
        }
    }


    // Returns the list currently held: either the sorted defaults or whatever setReasons last
    // stored.
    override fun getReasons(): List<CustomerFeedbackReason> = reasons

    override fun setInfo(info: CustomerFeedbackInfo) {
        this.info = info
    }

    // Stored as given, without the id sort applied to the defaults, so the dialog shows the
    // reasons in the caller's order.
    override fun setReasons(reasons: List<CustomerFeedbackReason>) {
        this.reasons = reasons
    }

    override fun setCustomerFeedbackButtonSize(size: SCSButtonSize) {
        // The size is converted from dp to px with the button's display metrics and then
        // truncated: at density 1.5, 30 dp gives 45 px and 25 dp gives 37 px.
        val scale = customerFeedbackButtonView.context.resources.displayMetrics

        val pixelSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            size.dimension,
            scale,
        ).toInt()

        // Main.immediate runs the block inline when already on the main thread and otherwise posts
        // it there. Reassigning layoutParams makes the view request a new layout, and the button
        // must already have layout params.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            with(customerFeedbackButtonView) {
                layoutParams = layoutParams.apply {
                    width = pixelSize
                    height = pixelSize
                }
            }
        }
    }

    // GONE also frees the button's layout space; this uses the same main-thread dispatch as the
    // size change.
    override fun hideCustomerFeedbackButton() {
        CoroutineScope(Dispatchers.Main.immediate).launch {
            customerFeedbackButtonView.visibility = View.GONE
        }
    }

    override fun showCustomerFeedbackButton() {
        CoroutineScope(Dispatchers.Main.immediate).launch {
            customerFeedbackButtonView.visibility = View.VISIBLE
        }
    }


    // Orders reasons ascending by id using compareValues.
    private class ReasonComparator : Comparator<CustomerFeedbackReason> {
        override fun compare(
            reason1: CustomerFeedbackReason,
            reason2: CustomerFeedbackReason
        ): Int = compareValues(
            reason1.id,
            reason2.id,
        )
    }
}
