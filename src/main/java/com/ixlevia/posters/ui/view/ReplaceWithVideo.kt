/*
 * Passes the Uri and its start and end bounds to setSelectedVideo.
 */
package com.ixlevia.posters.ui.view

import android.net.Uri

internal suspend fun StyleController.replaceWithVideoLayer(uri: Uri, start: Long, end: Long) = styleLayout.setSelectedVideo(uri, start, end)
