/*
 * Exercises FiltersAndFineTune in two ways. Direct adjustments run on a 2x2 ARGB array through
 * applyAdjustments. Queued apply calls on Bitmaps and raw arrays hand their results to callbacks.
 * The queue tests hold a callback open with CountDownLatches, so a second call is submitted while
 * the first result is still being handled, and then check that each callback gets its own array,
 * size and call count. The last test submits 5000 filters one after another and counts callbacks,
 * so a call that lands just as the worker drains its queue would show up as missing.
 */
package com.ixlevia.lib.algorithm

import android.graphics.Bitmap
import android.graphics.Color
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Photo filters and fine-tune adjustments through FiltersAndFineTune, the path the editor and the
 * poster renderer take.
 */
@RunWith(RobolectricTestRunner::class)
class FiltersAndFineTuneTest {
    /**
     * Four pixels make up the 2x2 image: a warm red, a blue, a near-black at index 2 and a
     * near-white at index 3. The contrast, shadow and highlight checks compare index 2 against
     * index 3.
     */
    private val colours = intArrayOf(Color.rgb(200, 60, 40), Color.rgb(30, 90, 160), Color.rgb(20, 20, 30), Color.rgb(230, 220, 200))

    /**
     * Integer luminance with weights 77, 150 and 29, which sum to 256, so shr 8 divides by 256 and
     * the result stays within 0..255. For rgb(200, 60, 40): 15400 + 9000 + 1160 = 25560, and shr 8
     * gives 99.
     */
    private fun luma(c: Int) = (Color.red(c) * 77 + Color.green(c) * 150 + Color.blue(c) * 29) shr 8

    /**
     * Every parameter defaults to zero, so each call names only the adjustment it varies.
     */
    private fun adjusted(brightness: Int = 0, contrast: Int = 0, saturation: Int = 0, temperature: Int = 0,
                         highlights: Int = 0, midtones: Int = 0, shadows: Int = 0, filterId: Int = 0, opacity: Int = 0): IntArray {
        // The result is read back from argb, so applyAdjustments changes the array in place;
        // cloning keeps colours untouched for the before and after comparisons.
        val argb = colours.clone()
        // The width and height of 2 and 2 match the four entries of the array.
        FiltersAndFineTune.applyAdjustments(argb, 2, 2, filterId, 0, opacity, false, false,
            brightness, contrast, saturation, temperature, highlights, midtones, shadows)
        return argb
    }

    @Test
    fun filterOnABitmapComesBackThroughTheQueue() {
        val bitmap = Bitmap.createBitmap(colours, 2, 2, Bitmap.Config.ARGB_8888)
        val id = UUID.randomUUID()
        var result: IntArray? = null
        // The assertions after runBlocking read result, so this test relies on the callback having
        // run before apply returns.
        runBlocking {
            // Filter 1 is Grayscale.
            FiltersAndFineTune.apply(bitmap, 1, 0, 0, false, false, 0, 0, 0, 0, 0, 0, 0, id) { opId, pixels, w, h ->
                assertEquals(id, opId)
                assertEquals(2, w)
                assertEquals(2, h)
                result = pixels
            }
        }
        // Grey means red, green and blue are equal in every pixel.
        result!!.forEach { assertTrue(Color.red(it) == Color.green(it) && Color.green(it) == Color.blue(it)) }
        // Opacity 50 fades the filter to half, so some colour stays.
        val faded = adjusted(filterId = 1, opacity = 50)[0]
        // At opacity 50 the red pixel rgb(200, 60, 40) keeps part of its own colour, so its red
        // and blue stay apart.
        assertNotEquals(Color.red(faded), Color.blue(faded))
    }

    @Test
    fun eachAdjustmentMovesThePixelsItsWay() {
        // With every value at zero the pixels come back exactly unchanged, so zero is neutral for
        // each adjustment and for filter 0.
        assertArrayEquals(colours, adjusted())
        adjusted(brightness = 30).forEachIndexed { i, c -> assertTrue(luma(c) > luma(colours[i])) }
        val contrast = adjusted(contrast = 30)
        // Contrast spreads values away from the middle: the dark pixel gets darker and the light
        // one gets lighter.
        assertTrue(luma(contrast[2]) < luma(colours[2]) && luma(contrast[3]) > luma(colours[3]))
        // Saturation -50 already turns every pixel fully grey.
        adjusted(saturation = -50).forEach { assertTrue(Color.red(it) == Color.green(it) && Color.green(it) == Color.blue(it)) }
        val warm = adjusted(temperature = 40)
        // Warming the blue pixel rgb(30, 90, 160) raises its red and lowers its blue.
        assertTrue(Color.red(warm[1]) > Color.red(colours[1]) && Color.blue(warm[1]) < Color.blue(colours[1]))
        // Shadows lift the dark pixel more than the light one.
        val lifted = adjusted(shadows = 40)
        assertTrue(luma(lifted[2]) - luma(colours[2]) > luma(lifted[3]) - luma(colours[3]))
        val highlights = adjusted(highlights = -40)
        // Negative highlights darken the light pixel more than the dark one.
        assertTrue(luma(colours[3]) - luma(highlights[3]) > luma(colours[2]) - luma(highlights[2]))
    }

    /**
     * A Bitmap and an ARGB operation queued at the same time each reach their own callback, and
     * each result is the array of its own call.
     */
    @Test
    fun bitmapAndArgbQueuesKeepTheirOperations() {
        val bitmap = Bitmap.createBitmap(colours, 2, 2, Bitmap.Config.ARGB_8888)
        val bitmapDone = CountDownLatch(1)
        val release = CountDownLatch(1)
        val firstArgb = colours.clone()
        val secondArgb = colours.clone()
        val argbResults = mutableListOf<IntArray>()
        runBlocking {
            // The call is launched on IO so the test thread can go on while the callback blocks on
            // release.
            val bitmapCall = launch(Dispatchers.IO) {
                FiltersAndFineTune.apply(bitmap, 0, 0, 0, false, false, 30, 0, 0, 0, 0, 0, 0, UUID.randomUUID()) { _, _, _, _ ->
                    bitmapDone.countDown()
                    // The bitmap result stays in its callback until release is counted down; the
                    // 5-second bound keeps a failure from hanging the run.
                    release.await(5, TimeUnit.SECONDS)
                }
            }
            // No ARGB call is made until the bitmap callback is known to be running.
            assertTrue(bitmapDone.await(5, TimeUnit.SECONDS))
            // While the bitmap consumer waits, two ARGB operations are queued.
            withTimeout(5000) {
                val first = launch(Dispatchers.IO) {
                    // The closing assertion on secondArgb relies on these arguments leaving red
                    // equal to green in each pixel.
                    FiltersAndFineTune.apply(UUID.randomUUID(), firstArgb, 0, 0, 0, 0, 0, false, false, -50, 2, 2) { _, pixels, _, _ ->
                        synchronized(argbResults) { argbResults.add(pixels) }
                        // The 200 ms sleep keeps the first ARGB callback busy, so the second call
                        // arrives while a result is still being handled.
                        Thread.sleep(200)
                    }
                }
                // The 50 ms head start lets the first call reach the queue before the second,
                // which fixes the order expected in argbResults.
                Thread.sleep(50)
                FiltersAndFineTune.apply(UUID.randomUUID(), secondArgb, 0, 0, 0, 0, 0, false, false, -50, 2, 2) { _, pixels, _, _ ->
                    synchronized(argbResults) { argbResults.add(pixels) }
                }
                first.join()
            }
            // The bitmap callback is released only after the ARGB block has finished, so the ARGB
            // results were delivered while the bitmap consumer was still blocked.
            release.countDown()
            bitmapCall.join()
        }
        assertEquals(2, argbResults.size)
        // The identity check shows that each callback got the very array its own call passed in,
        // neither a copy nor the other call's array.
        assertTrue(argbResults[0] === firstArgb && argbResults[1] === secondArgb)
        secondArgb.forEach { assertTrue(Color.red(it) == Color.green(it)) }
    }

    /** An ARGB array of another shape, queued while the first one is processed, keeps its own size. */
    @Test
    fun queuedArgbKeepsItsOwnSize() {
        val sizes = mutableListOf<Pair<Int, Int>>()
        val firstDone = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Both calls share this callback. The first call blocks in it until release, so the 4x1
        // call is queued while the 2x2 result is still being handled.
        val done: (UUID, IntArray, Int, Int) -> Unit = { _, _, w, h ->
            synchronized(sizes) { sizes.add(w to h) }
            firstDone.countDown()
            release.await(5, TimeUnit.SECONDS)
        }
        runBlocking {
            withTimeout(5000) {
                val first = launch(Dispatchers.IO) {
                    FiltersAndFineTune.apply(UUID.randomUUID(), colours.clone(), 0, 0, 0, 0, 0, false, false, -50, 2, 2, done)
                }
                assertTrue(firstDone.await(5, TimeUnit.SECONDS))
                // These are the same four pixels, given as 4 by 1.
                FiltersAndFineTune.apply(UUID.randomUUID(), colours.clone(), 0, 0, 0, 0, 0, false, false, -50, 4, 1, done)
                release.countDown()
                first.join()
            }
        }
        // Each callback reports its own call's shape, in submission order.
        assertEquals(listOf(2 to 2, 4 to 1), sizes)
    }

    /** A bitmap queued by a second caller while the first one's result is handled comes back to the second caller. */
    @Test
    fun queuedBitmapComesBackToItsOwnCaller() {
        val bitmap = Bitmap.createBitmap(colours, 2, 2, Bitmap.Config.ARGB_8888)
        val firstDone = CountDownLatch(1)
        val release = CountDownLatch(1)
        val firstResults = AtomicInteger()
        val secondResults = AtomicInteger()
        runBlocking {
            withTimeout(5000) {
                val first = launch(Dispatchers.IO) {
                    FiltersAndFineTune.apply(bitmap, 1, 0, 0, false, false, 0, 0, 0, 0, 0, 0, 0, UUID.randomUUID()) { _, _, _, _ ->
                        firstResults.incrementAndGet()
                        firstDone.countDown()
                        release.await(5, TimeUnit.SECONDS)
                    }
                }
                assertTrue(firstDone.await(5, TimeUnit.SECONDS))
                // The second call is made while the first callback is blocked on release.
                FiltersAndFineTune.apply(bitmap, 1, 0, 0, false, false, 0, 0, 0, 0, 0, 0, 0, UUID.randomUUID()) { _, _, _, _ ->
                    secondResults.incrementAndGet()
                }
                release.countDown()
                first.join()
            }
        }
        // Each counter at exactly 1 means each result reached only its own caller, and only once.
        assertEquals(1, firstResults.get())
        assertEquals(1, secondResults.get())
    }

    /** A filter queued just as the worker finds the queue empty and stops still comes back. */
    @Test
    fun filterQueuedAsTheWorkerStopsComesBack() {
        val bitmap = Bitmap.createBitmap(colours, 2, 2, Bitmap.Config.ARGB_8888)
        val applied = AtomicInteger()
        // The body runs on an IO thread, so the busy wait below does not occupy the thread that
        // runBlocking blocks.
        runBlocking(Dispatchers.IO) {
            // 5000 single-filter rounds give many chances for a call to arrive just as the worker
            // finds the queue empty.
            repeat(5000) { i ->
                applyFilterToBitmap(bitmap, UUID.randomUUID(), 1, 0, 0, 0, 0, false, false) { _, _, _, _ -> applied.incrementAndGet() }
                // Each round waits at most one second (1_000_000_000 ns) for its callback.
                val end = System.nanoTime() + 1_000_000_000
                // The loop spins until the count passes i or the deadline runs out.
                while (applied.get() <= i && System.nanoTime() < end) {}
                // A count of exactly i + 1 means no earlier filter was lost or reported twice; the
                // message names the round that failed.
                assertEquals("filter $i", i + 1, applied.get())
            }
        }
    }
}
