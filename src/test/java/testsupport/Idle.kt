package testsupport

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper until [done] holds or [timeoutMs] have passed. */
fun idleUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        Thread.sleep(100)
    }
}

/** Runs the main looper until [get] gives a value or [seconds] have passed, counted in real sleeps (System.currentTimeMillis follows the sandbox's looper clock here); returns the value. */
fun <T> waitFor(seconds: Int, get: () -> T?): T? {
    repeat(seconds * 10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        get()?.let { return it }
        Thread.sleep(100)
    }
    return get()
}
