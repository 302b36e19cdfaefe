package media.track

/**
 * A Track that hands every call to the wrapped source; subclasses replace what they change.
 */
open class TrackWrapper(source: Track) : Track by source
