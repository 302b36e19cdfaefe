package app.effects

/**
 * Reports whether a frame at the given microsecond time is due.
 */
interface FrameTimeCheck {

    /**
     * @param timeUs frame time in microseconds
     */
    fun isDue(timeUs: Long): Boolean
}
