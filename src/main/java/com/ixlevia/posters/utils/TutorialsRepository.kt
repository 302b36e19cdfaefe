/*
 * Caches video tutorial entries from the remote app config, loading them on first request while
 * the cache is empty. Reads and replacement synchronize on the cached object.
 */
package com.ixlevia.posters.utils

import com.ixlevia.posters.utils.config.AppRemoteConfig
import posters.config.ConfigVideoTutorials
import posters.config.TutorialItem
import app.context.StudioLib

class TutorialsRepository {

    private val tutorials = ConfigVideoTutorials()

    fun getTutorials(): ConfigVideoTutorials {
        synchronized(tutorials) {
            if (tutorials.videos.isEmpty()) refreshTutorials()
            return tutorials
        }
    }

    fun refreshTutorials() {
        val config = StudioLib.getPacksConfig().loadConfig(true) as AppRemoteConfig
        val items = mutableListOf<TutorialItem>()
        // An empty remote list leaves the cached title and videos untouched, so getTutorials tries
        // again on its next call.
        if (config.videos.isNotEmpty()) {
            for (item: TutorialItem in config.videos) {
                items.add(item)
            }
            synchronized(tutorials) {
                tutorials.title = config.videoUrl
                tutorials.videos.clear()
                for (t: TutorialItem in items) tutorials.videos.add(t)
            }
        }
    }

    companion object
}
