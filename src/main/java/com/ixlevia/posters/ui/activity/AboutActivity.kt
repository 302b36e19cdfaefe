package com.ixlevia.posters.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import app.context.StudioLib
import com.ixlevia.photostudio.utils.AppConstants
import com.ixlevia.posters.R
import com.ixlevia.posters.core.App
import com.ixlevia.posters.ui.fragment.DevModeFragment
import com.ixlevia.posters.utils.ShareHelper
import java.util.Calendar
import java.util.Locale

@Suppress("SpellCheckingInspection")
class AboutActivity : AppCompatActivity(), View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * The counter is not saved in instance state, so it starts again at 0 whenever the activity is
     * recreated. It only ever grows, so a total that has been passed can never be matched again.
     */
    private var easterEggCounter = 0

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back_btn -> finish()
            // Each name or version tap adds 100, so the hundreds digit counts these taps.
            R.id.app_name, R.id.version -> {
                easterEggCounter += 100
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }
            R.id.copyright -> {
                easterEggCounter += 10
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }
            R.id.logo -> {
                // Pro builds skip the counter entirely and open the dev-mode fragment on every
                // logo tap.
                if (AppConstants.isProVersion) {
                    supportFragmentManager.beginTransaction()
                        .add(DevModeFragment.create(), "DevModeFragment")
                        .commitAllowingStateLoss()
                    return
                }

                easterEggCounter++
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                when (easterEggCounter) {
                    333 -> startActivity(Intent(this, DebugActivity::class.java))
                    322 -> supportFragmentManager.beginTransaction()
                        .add(DevModeFragment.create(), "DevModeFragment")
                        .commitAllowingStateLoss()

                }
            }
            R.id.vk -> ShareHelper.openSocialProfile(this, "com.vkontakte.android")
            R.id.fb -> ShareHelper.openSocialProfile(this, "com.facebook.katana")
            R.id.instagram -> ShareHelper.openSocialProfile(this, "com.instagram.android")
            R.id.twitter -> ShareHelper.openSocialProfile(this, "com.twitter.android")
            R.id.support_site -> ShareHelper.openUrl(this, "https://www.examplestudio.example")
            R.id.support -> App.getInstance().shareCrashLog(this)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // The version text is a literal, not read from the installed package.
        findViewById<AppCompatTextView>(R.id.version).text = "v.1.4.32.207"

        // Locale.US keeps the digits of the current calendar year in ASCII whatever the device
        // language is.
        val copyrightYear = String.format(
            Locale.US, "© Example Studio %d",
            Calendar.getInstance()[Calendar.YEAR]
        )

        findViewById<TextView>(R.id.copyright).text = copyrightYear
    }

    /**
     * The stored int is the position index in the list, not the item's value, so reordering the
     * entries changes what is saved.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
          StudioLib.getRemoteConfig().putInt("VIDEO_QUALITY_V2", pos)
      }

    override fun onNothingSelected(parent: AdapterView<*>) { }
}
