/*
 * Holds one process-wide set of recording, data, retry and tracking components. Each component is
 * built on the first read of its property and then cached in its backing field. The recorder
 * getter pulls in the action store, controller and renderer getters. The retry policy getter pulls
 * in the task scheduler, so dependencies are created in the order they are first needed. Because
 * setters are private or absent, a cached component is reused for the life of the manager.
 */
package app.recording

import com.uxcam.screenaction.b_2
import com.uxcam.screenaction.compose.e_2
import com.uxcam.screenaction.compose.g_2
import data.DataRepository
import data.DefaultDataRepository
import data.DefaultTaskScheduler
import data.TaskScheduler
import kotlinx.coroutines.Dispatchers
import retry.DefaultRetryPolicy
import retry.RetryPolicy
import text.sink.InMemoryActionStore
import text.sink.SinkFactory
import tracking.DefaultEventTracker
import tracking.EventTracker

/**
 * Singleton that lazily creates the screen action components on first access.
 */
class ScreenActionManager {
    companion object {
        private var instance: ScreenActionManager? = null

        @JvmStatic
        val sharedInstance: ScreenActionManager
            get() {
                // Creates the manager on first access; later calls return the same stored
                // instance.
                if (instance == null) {
                    instance = ScreenActionManager()
                }
                return instance!!
            }
    }

    /**
     * Each getter below returns its backing field, or on first read builds an instance, stores it
     * and returns it.
     */
    private var composeRenderer: com.uxcam.screenaction.compose.b_2? = null
        get() =
            field ?: com.uxcam.screenaction.compose.c().also { newInstance ->
                field = newInstance
            }

    private var composeController: e_2? = null
        get() =
            field ?: g_2(Dispatchers.IO).also { newInstance ->
                field = newInstance
            }

    private var actionStore: SinkFactory? = null
        get() =
            field ?: InMemoryActionStore().also { newInstance ->
                field = newInstance
            }

    /**
     * The three !! reads trigger lazy creation of the store, controller and renderer, and cannot
     * be null because each getter fills an empty field first.
     */
    var screenActionRecorder: b_2? = null
        get() =
            field ?: com.uxcam.screenaction.c(
                actionStore!!,
                composeController!!,
                composeRenderer!!,
            ).also { newInstance ->
                field = newInstance
            }
        private set

    var dataRepository: DataRepository? = null
        get() =
            field ?: DefaultDataRepository().also { newInstance ->
                field = newInstance
            }
        private set

    private var taskScheduler: TaskScheduler? = null
        get() =
            field ?: DefaultTaskScheduler().also { newInstance ->
                field = newInstance
            }

    /**
     * Reading taskScheduler here builds the scheduler if needed, so the policy gets the one cached
     * instance.
     */
    var retryPolicy: RetryPolicy? = null
        get() =
            field ?: DefaultRetryPolicy(taskScheduler!!).also { newInstance ->
                field = newInstance
            }
        private set

    var eventTracker: EventTracker? = null
        get() =
            field ?: DefaultEventTracker().also { newInstance ->
                field = newInstance
            }
        private set
}
