/*
 * Playback events as one closed type: ready flag, numeric state, pause, play.
 */
package com.ixlevia.posters.viewmodel

sealed class PlaybackState {
  class PlayWhenReady(val playWhenReady: Boolean) : PlaybackState()
  class PlaybackStateChange(val playbackState: Int) : PlaybackState()
  data object Pause : PlaybackState()
  data object Play : PlaybackState()
}
