/*
 * Lists music packs in a vertical RecyclerView, sorted by the manager's type-id order, and scrolls
 * to the pack given in the intent or in saved state. Taps reach onClick, which downloads a pack,
 * returns an installed one, or calls playPreview. playPreview pauses the AudioFadePlayer, plays a
 * local file or a resolved remote URL, and updates the adapter's selected and expanded ids,
 * redrawing each affected row. Picking an installed pack or finishing a download returns its id as
 * EXTRA_MUSIC_ID with RESULT_OK. The player is created in onCreate, paused in onPause and released
 * in onDestroy.
 */
package com.ixlevia.clipstudio.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.ixlevia.photostudio.data.MusicPackage
import com.ixlevia.photostudio.utils.MusicPackManager
import com.ixlevia.photostudio.utils.ResourceUtils
import com.ixlevia.photostudio.utils.ThemeManager
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.photostudio.visual.activities.BaseActivity
import app.context.StudioLib
import events.DownloadEvent
import app.music.ui.MusicPackageAdapter
import media.playback.AudioFadePlayer
import com.ixlevia.posters.R
import android.os.Handler
import java.net.HttpURLConnection
import java.net.URL

class MusicStoreActivity : BaseActivity(), View.OnClickListener,
    AudioFadePlayer.PlayEndedListener {

    /**
     * Created in onCreate on the main thread; refreshPackItem posts row redraws through it.
     */
    private var uiHandler: Handler? = null

    lateinit var adapter: MusicPackageAdapter

    private var player: AudioFadePlayer? = null
    /**
     * The pack to scroll to and pass to the adapter, with -1 meaning none; it is read from saved
     * state first, then from the intent.
     */
    private var selectedId = -1


    /**
     * Orders packs by where their packId sits in typeIds. Ids missing from typeIds get index -1
     * and sort first. For example, typeIds [7, 3] and packs 3, 9, 7 give indexes 1, -1, 0, so the
     * order is 9, 7, 3.
     */
    private class PackComparator : Comparator<MusicPackage> {
        /**
         * Read once, when the comparator is constructed.
         */
        private val packIds: IntArray = MusicPackManager.instance.typeIds

        override fun compare(lhs: MusicPackage, rhs: MusicPackage): Int {
            return packIds.indexOf(lhs.packId).compareTo(packIds.indexOf(rhs.packId))
        }
    }

    /**
     * Downloads the selected pack while respecting connectivity.
     */
    private fun downloadPack(mp: MusicPackage) {
        // When offline, the user gets the no-connection message and no download is requested.
        if (!ResourceUtils.isInternetAvailable(this)) {
            contentManager.onPackStateChanged(R.string.noInternetConnection)
            return
        }
        PackDownloadFacade.getInstance().download(mp)
    }

    /**
     * Plays the requested preview, handling local assets and remote mirrors.
     */
    private fun playPreview(mp: MusicPackage) {
        try {
            // Stops any running preview before a new source is prepared.
            player?.pausePlayback()

            // Becomes the adapter's selected id; it is set to -1 when offline so that no row shows
            // as playing.
            var packId = mp.packId
            if (mp.isInstalled) {
                // Local previews are read from path + fileName + ".mp3".
                player?.prepareSource(mp.path + mp.fileName + ".mp3", null, true)
                player?.startPlayback(1500L)
            } else if (ResourceUtils.isInternetAvailable(this)) {
                // With several mirrors, playback starts later on a background probe; the selection
                // below is updated at once either way.
                resolveUrl(mp) { s: String? -> playUrl(this, s) }
            } else {
                contentManager.onPackStateChanged(R.string.noInternetConnection)
                packId = -1
            }

            // Row positions are captured before the ids change, so both the old rows and the new
            // one can be redrawn.
            val selected = adapter.indexOfPackage(adapter.selectedPackageId)
            val expanded = adapter.indexOfPackage(adapter.expandedPackageId)

            adapter.selectedPackageId = packId

            if (packId != -1) {
                adapter.expandedPackageId = mp.packId
                adapter.notifyItemChanged(adapter.indexOfPackage(packId))
            } else {
                adapter.expandedPackageId = -1
            }

            // Skips redrawing when the old selected pack has no row (-1).
            if (selected != -1) {
                adapter.notifyItemChanged(selected)
            }

            // Avoids redrawing the same row twice when the old expanded and selected rows
            // coincide.
            if (expanded != -1 && expanded != selected) {
                adapter.notifyItemChanged(expanded)
            }
        } catch (e: Exception) {
            // Any failure is only printed, and adapter ids may already be partly updated.
            e.printStackTrace()
        }
    }

    private fun resolveUrl(musicPackage: MusicPackage, urlPrepared: (String?) -> Unit) {
        val urls: Array<String>
        val url = musicPackage.path

        val paths = StudioLib.getDownloader().resolveUrls(musicPackage)

        if (!url!!.startsWith("http")) {
            val size = paths.size
            urls = Array(size) {
                paths[it] + url
            }
        } else {
            urls = arrayOf(url)
        }

        if (urls.size > 1) {
            // probe the mirrors off the main thread and use the first one that answers
            Thread {
                for (url in urls) {
                    try {
                        val urlConnection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection
                        // Reading responseCode sends the request, and the connection is
                        // disconnected whether or not that read throws.
                        val responseCode = try { urlConnection.responseCode } finally { urlConnection.disconnect() }
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            runOnUiThread {
                                urlPrepared.invoke(url)
                            }
                            // Stops probing after the first mirror that answers OK.
                            break
                        }
                    } catch (e: Exception) {
                        // A mirror that throws is logged, and the next one is tried.
                        e.printStackTrace()
                    }
                }
            }.start()
        } else {
            urlPrepared.invoke(urls.first())
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The action bar is set up only when the layout contains a toolbar.
        if (toolbar != null) {
            tintOverflowIcon(toolbar)
            setSupportActionBar(toolbar)

            supportActionBar?.run {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowHomeEnabled(true)
                setHomeAsUpIndicator(R.drawable.actionBarIcon)
                setTitle(R.string.musicStoreTitle)
            }
        }
    }

    /**
     * The background always gets the toolbar color. The overflow icon is wrapped and mutated so
     * that tinting it leaves other users of the drawable unchanged, and the title color is set
     * only when an overflow icon exists.
     */
    private fun tintOverflowIcon(toolbar: Toolbar) {
        val color = resources.getColor(R.color.toolbarBackground, null)
        toolbar.setBackgroundColor(color)

        val overflowIcon = toolbar.overflowIcon
        if (overflowIcon != null) {
            val tintColor = resources.getColor(R.color.toolbarForeground, null)
            val icon = DrawableCompat.wrap(overflowIcon)
            DrawableCompat.setTint(icon.mutate(), tintColor)
            toolbar.overflowIcon = icon
            toolbar.setTitleTextColor(tintColor)
        }
    }

    override fun onDownloadFailed(event: DownloadEvent) {
        val errorCode = event.errorCode
        // known error codes get a dedicated message, the rest a generic error report
        when (errorCode) {
            -100 -> contentManager.onPackStateChanged(R.string.noInternetConnection)
            1006 -> contentManager.onPackStateChanged(R.string.connectionError)
            1008 -> contentManager.onPackStateChanged(R.string.notEnoughSpace)
            else -> contentManager.onPackEvent(errorCode.toString(), event.packId, errorCode, event.errorDetails)
        }
    }

    override fun onDownloadPaused(event: DownloadEvent) {
        // A paused download only needs its row redrawn.
        refreshPackItem(event.packId)
    }

    /**
     * A finished download returns its pack id and closes the screen, the same as picking an
     * installed pack in onClick.
     */
    override fun onDownloadCompleted(event: DownloadEvent) {
        val data = Intent()
        data.putExtra("EXTRA_MUSIC_ID", event.packId)
        StudioLib.logEventPairs(
            "Music store",
            arrayOf("event", "select pack",
            "pack", event.packId.toString())
        )
        setResult(RESULT_OK, data)
        finish()
    }

    private fun refreshPackItem(packId: Int) {
        val packIndex = adapter.indexOfPackage(packId)
        if (packIndex != -1) {
            // Positions are looked up now, and the redraw runs later on the handler's thread;
            // unknown ids trigger no redraw.
            uiHandler!!.post { adapter.notifyItemChanged(packIndex) }
        }
    }

    override fun onBackPressed() {
        // Returns the launching intent, so the caller gets back whatever EXTRA_MUSIC_ID it passed
        // in.
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onClick(v: View) {
        // Every clickable view must carry its pack id as an Int tag, or the cast throws.
        val mp = MusicPackManager.instance.getPack(v.tag as Int)

        if (v.id == R.id.actionButton) {
            if (!mp.isInstalled) {
                downloadPack(mp)
            } else {
                val data = Intent()
                data.putExtra("EXTRA_MUSIC_ID", mp.packId)
                StudioLib.logEventPairs(
                    "Music store",
                    arrayOf("event", "select pack",
                    "pack", mp.packId.toString())
                )
                setResult(RESULT_OK, data)
                finish()
            }
        } else if (v.id == R.id.stateIcon) {
            // Tapping the state icon of the pack already previewing clears the selection, redraws
            // its row and pauses playback.
            if (adapter.selectedPackageId != mp.packId) {
                playPreview(mp)
            } else {
                adapter.selectedPackageId = -1
                adapter.notifyItemChanged(adapter.indexOfPackage(mp.packId))
                player?.pausePlayback()
            }
        } else {
            // Other taps preview a pack only if its row is not already expanded.
            if (adapter.expandedPackageId != mp.packId) {
                playPreview(mp)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so that the inflated views use it.
        ThemeManager.applyCurrentTheme(this)
        setContentView(R.layout.activityMusicStore)
        ResourceUtils.lockOrientation(this)

        uiHandler = Handler()

        if (savedInstanceState != null) {
            StudioLib.logEventPairs("Music store", arrayOf("event", "open"))
            selectedId = savedInstanceState.getInt("EXTRA_MUSIC_SELECTED_ID", -1)
        }

        // The intent extra is used only when saved state gave no id.
        if (selectedId == -1) {
            selectedId = intent.getIntExtra("EXTRA_MUSIC_ID", -1)
        }
        player = AudioFadePlayer(this, this)

        val packs = MusicPackManager.instance.allPacks
        val sl = packs.sortedWith(PackComparator())
        // Position of selectedId in the sorted list; it stays -1 when no pack matches.
        var index = -1
        var i = 0
        for (mp in sl) {
            if (mp.packId == selectedId) {
                index = i
                break
            }
            ++i
        }

        adapter = MusicPackageAdapter(this, selectedId, sl)
        val rv = findViewById<RecyclerView>(R.id.recyclerView)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL

        rv.apply {
            setLayoutManager(layoutManager)
            setAdapter(this@MusicStoreActivity.adapter)
            stopScroll()
            scrollToPosition(index)
        }

        setupToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released and cleared so that nothing uses it after destruction.
        player!!.release()
        player = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return false
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the preview when the screen leaves the foreground.
        player!!.pausePlayback()
    }

    override fun onPlayEnded() {
        // Clears the selection when a preview ends and redraws the row that was playing.
        val selected = adapter.selectedPackageId
        adapter.selectedPackageId = -1
        adapter.notifyItemChanged(adapter.indexOfPackage(selected))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // selectedId is only assigned in onCreate, so the saved id is the one the screen opened
        // with, not the pack last previewed.
        outState.putInt("EXTRA_MUSIC_SELECTED_ID", selectedId)
    }

    companion object {
        private fun playUrl(activity: MusicStoreActivity, url: String?) {
            // A null URL is ignored; otherwise the play event is logged, and the source is
            // prepared and started with 1500.
            if (url == null) return
            StudioLib.logEventPairs(
                "Music store",
                arrayOf("event", "play",
                "track", url)
            )
            activity.player?.prepareSource(url, null, true)
            activity.player?.startPlayback(1500)
        }
    }
}
