package preset.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleOwner
import app.packs.install.PackInstallManager
import com.ixlevia.posters.R
import com.ixlevia.photostudio.data.preset.Preset
import com.ixlevia.photostudio.utils.extensions.FilteredLiveData
import com.ixlevia.photostudio.visual.components.ProgressDialogFragment
import com.ixlevia.photostudio.visual.viewmodel.PresetDownloadViewModel
import events.DownloadEvent

/**
 * Observes preset download state and handles pack install UI and callbacks.
 *
 * @param activity activity used to show the progress dialog and for the pack install manager
 * @param progressDialog progress dialog to show/dismiss during download and on event
 * @param onPresetReady callback when preset is ready
 */
class PresetLoadController(
    private val activity: ComponentActivity,
    private val progressDialog: ProgressDialogFragment,
    private val onPresetReady: (Preset) -> Unit
) {

    private val notifier = PackInstallManager.attachActivity(activity)

    /**
     * Subscribes to [PresetDownloadViewModel.downloadState] and handles all phases.
     */
    fun observe(lifecycleOwner: LifecycleOwner, viewModel: PresetDownloadViewModel) {
        // Null values are dropped first so that the consume filter below can assume a non-null
        // event.
        val nonNullEvents = FilteredLiveData(viewModel.downloadState) { it != null }
        // Only events that have not been consumed yet reach the observer
        FilteredLiveData(nonNullEvents) { it!!.consume() }
            .observe(lifecycleOwner) { event ->
                when (val state = event!!.content) {
                    is PresetDownloadViewModel.DownloadState.None -> dismissProgress()
                    is PresetDownloadViewModel.DownloadState.Downloading -> showProgress()
                    is PresetDownloadViewModel.DownloadState.NoInternetConnection ->
                        notifier.onPackStateChanged(R.string.IDS_ERROR_INTERNET_CONNECTION)
                    is PresetDownloadViewModel.DownloadState.DownloadEventState ->
                        handleEvent(state.event)
                    is PresetDownloadViewModel.DownloadState.PresetReady -> {
                        // Progress is dismissed before the callback runs, so the dialog is already
                        // closed even if onPresetReady throws.
                        dismissProgress()
                        onPresetReady(state.preset)
                    }
                }
            }
    }

    private fun showProgress() {
        progressDialog.show(activity)
    }

    private fun dismissProgress() {
        // The state-loss variant lets the dialog close after the activity has saved its state,
        // where a plain dismiss would throw.
        progressDialog.dismissAllowingStateLoss()
    }

    private fun handleEvent(event: DownloadEvent) {
        // Every event closes the progress dialog before any message is shown, whatever its code.
        dismissProgress()
        // Codes -100, 1006 and 1008 map to fixed messages; any other code is passed on as its
        // string form together with the event message.
        when (val code = event.errorCode) {
            -100 ->
                notifier.onPackStateChanged(R.string.IDS_ERROR_INTERNET_CONNECTION)
            1006 ->
                notifier.onPackStateChanged(R.string.IDS_ERROR_PACK_NOT_START_DOWNLOADING)
            1008 ->
                notifier.onPackStateChanged(R.string.IDS_ERROR_CONNECTED_METER_NETWORK)
            else ->
                notifier.onPackEvent(
                    code.toString(),
                    -1,
                    code,
                    event.message
                )
        }
    }
}
