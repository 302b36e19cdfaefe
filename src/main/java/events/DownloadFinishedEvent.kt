package events

/** Posted once a downloaded pack is installed, with the path it was installed to. */
class DownloadFinishedEvent(val packId: Int, val path: String)
