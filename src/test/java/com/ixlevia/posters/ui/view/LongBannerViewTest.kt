/*
 * Holds two independent checks. The first runs the whole home screen against the content server,
 * polls the banner ImageView until it has a drawable, then compares the banner title. The second
 * measures a LongBannerViewPager on its own under a plain Application.
 */
package com.ixlevia.posters.ui.view

import android.app.Application
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixlevia.posters.ContentServer
import com.ixlevia.posters.R
import com.ixlevia.posters.ui.activity.MainActivity
import com.ixlevia.posters.ui.adapter.LongBannerViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testsupport.idleUntil

/** S1: the home feed's banner row loads the config's banner image from the content server and shows it with its title. */
@RunWith(RobolectricTestRunner::class)
class LongBannerViewTest {
    @Test
    fun featuredBannerShowsItsImage() {
        ContentServer.start().use {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
            // This is a lambda so that each poll looks the views up again, since the banner may be
            // filled in after the activity is visible.
            val page = { main.findViewById<LongBannerView>(R.id.banner_view)?.findViewById<ImageView>(R.id.banner) }
            idleUntil { page()?.drawable != null }
            assertNotNull(page()?.drawable)
            assertEquals("Summer sale", main.findViewById<TextView>(R.id.banner_text).text.toString())
        }
    }

    @Test
    @Config(application = Application::class)
    fun pagerUnderAnUnboundedHeightTakesItsRatio() {
        val pager = LongBannerViewPager(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build())
        // An exact width of 1080 with an unspecified height leaves the pager to choose its own
        // height, and 391 is the height expected for that width.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertEquals(391, pager.measuredHeight)
    }
}
