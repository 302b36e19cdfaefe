/*
 * Shows a full-screen house ad for one of two apps, using one of two images chosen at random. The
 * back button is swallowed, so the close button is the only way out.
 */
package com.ixlevia.posters.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.binding.InterstitialAdBinding
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.utils.Statistics

class InterstitialAdActivity : AppCompatActivity() {

    private lateinit var binding: InterstitialAdBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = InterstitialAdBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val bannerView = binding.banner
        // Each value is 1 or 2 with equal chance. The group picks the target app and the version
        // picks the artwork. For example, group 2 with version 1 shows interstitial_to_veffex_1,
        // and a tap opens the Veffex market page.
        val group = (1..2).random()
        val version = (1..2).random()

        if (group == 1) {
            bannerView.setImageResource(if (version == 1) R.drawable.interstitial_to_studio_1 else R.drawable.interstitial_to_studio_2)
        } else {
            bannerView.setImageResource(if (version == 1) R.drawable.interstitial_to_veffex_1 else R.drawable.interstitial_to_veffex_2)
        }

        // The click uses the same group chosen above, so the app opened always matches the image
        // shown. The activity stays open after the tap.
        bannerView.setOnClickListener {
            Statistics.logHouseAds(false)

            if (group == 1) {
                App.openPhotoStudioMarket(this)
            } else {
                App.openVeffexMarket(this)
            }
        }

        binding.close.setOnClickListener {
            finish()
        }
    }

    /**
     * With back ignored, only the close button calls finish.
     */
    override fun onBackPressed() {
        // no-op
    }
}
