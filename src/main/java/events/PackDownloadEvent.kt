package events

/** The state of a full add-on download: action 1 started, 2 progress, 3 finished, 4 failed. */
class PackDownloadEvent(val packId: Int, val action: Int)
