/*
 * Carries one FFmpeg task update (an optional message, run statistics or media information, tagged
 * with a task id) as a Parcelable so it can travel in a Bundle under a fixed key.
 */
package com.ixlevia.clipstudio.engine

import android.os.Bundle
import android.os.Parcelable
import com.arthenica.ffmpegkit.MediaInformation
import com.arthenica.ffmpegkit.Statistics
import kotlinx.parcelize.Parcelize

@Parcelize
data class FFMPEG_Event(
    val taskGuid: String?,
    val message: String?,
    val progress: Statistics?,
    val info: MediaInformation?,
    val isFinished: Boolean,
    val exitCode: Int,
): Parcelable {
    companion object {
        private const val TAG = "FFMPEG_Event"

        fun writeToBundle(bundle: Bundle, event: FFMPEG_Event) = bundle.putParcelable(TAG, event)
    }

    /**
     * Progress and info stay null here, and the exit code is zero.
     */
    constructor(task_guid: String?, message: String?, isFinished: Boolean): this(task_guid, message, null, null, isFinished, 0)
    /**
     * Passing an exit code always marks the event as finished.
     */
    constructor(task_guid: String?, message: String?, exitCode: Int): this(task_guid, message, null, null, true, exitCode)

}
