package events

/** Progress in percent of a poster, GIF or video being built. */
class BuildProgressEvent(val progress: Int)
