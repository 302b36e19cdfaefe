/*
 * Builds one custom poster style on a worker thread and reports progress through
 * `StyleTaskListener`. `run` allocates a style id, downloads and copies layers for the two
 * style-based background types, and generates a text-to-image background into the new style. It
 * then detects a palette, places any texts, renders previews and signals completion. Any exception
 * ends the run with `onStyleFailed`. Pack downloads are awaited by polling, with `onDownloadEvent`
 * flagging failures through EventBus.
 */
package com.ixlevia.posters.generation

import android.net.Uri
import app.context.StudioLib
import app.posters.copy.PosterPackCopier
import com.ixlevia.photostudio.data.ContentItem
import com.ixlevia.photostudio.data.PhotoPath
import com.ixlevia.photostudio.utils.FileIOTools
import com.ixlevia.photostudio.utils.packs.PackDownloadFacade
import com.ixlevia.posters.utils.CustomStyleBuilder
import com.ixlevia.posters.utils.StylePreviewGenerator
import logging.Logger
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.EventBus
import events.DownloadEvent
import java.io.File
import java.util.Locale

class Task(
  private val background: BackgroundType,
  private val masks: Int,
  private val photos: List<PhotoPath>,
  private val texts: List<Text>,
  private val listener: StyleTaskListener,
  private val text2ImageParams: TaskLauncher.TextGenConfig
) : Runnable {
  /**
   * Set by `createStyle` and passed to every listener callback, including failure.
   */
  private var styleId: Int = 0
  /**
   * Stays null unless `generateBackground` produced a bitmap; handed to the text placer as is.
   */
  private var palette: ColorPalette? = null
  /**
   * Written by the event handler and read by the polling loop; volatile so the write is seen
   * across threads.
   */
  @Volatile private var downloadFailed = false

  /**
   * For category 0, a title-and-text layout is tried first and built if it succeeds. Otherwise,
   * texts go into photo areas and then into any position. The style is rebuilt after each step
   * that places something while texts remain unplaced.
   */
  private fun applyTextStyle(category: Int) {
    val textPlacer = PosterTextPlacer(category, styleId, texts, palette)

    if (category != 0 || !textPlacer.layoutTitleAndText()) {
      if (!textPlacer.allTextsPlaced() && textPlacer.placeTextInPhotoAreas()) {
        textPlacer.buildCustomStyle()
      }
      if (!textPlacer.allTextsPlaced() && textPlacer.placeTextAnyPosition()) {
        textPlacer.buildCustomStyle()
      }
    } else {
      textPlacer.buildCustomStyle()
    }
  }

  private fun createStyle() {
    // Locks on the class, so id allocation is serialized across all Task instances; a negative id
    // aborts the task.
    synchronized(Task::class.java) {
      styleId = CustomStyleBuilder.createStyleId()
      if (styleId < 0) throw Exception("Error creating new style")
    }
  }

  private fun processStyle(category: Int) {
    val paletteDetector = PaletteDetector(category, styleId)
    paletteDetector.execute()
  }

  private fun downloadStyle(id: Int) {
    //Get style for download:
    Logger.logger.log("::::StyleProcessor.Download style: %d", id)
    // `!!` throws if the store has no pack with this id; `run` reports that as a failure.
    val contentItem  = StudioLib.getPacksStore().getPack(id)!!
    val result = waitForDownload(contentItem)

    if (!result) throw Exception("Can't download style")
    Logger.logger.log("::::downloaded %d", id)
  }

  /**
   * Returns true at once for an installed pack. Otherwise it registers for events, starts the
   * download and polls until the pack is installed or an error sets result to false.
   */
  private fun waitForDownload(contentItem: ContentItem<*>): Boolean {
    var result = true

    if (!contentItem.isInstalled) {
      var timeoutCount = 0
      EventBus.getDefault().register(this)
      val downloadFacade = PackDownloadFacade.getInstance()
      downloadFacade.download(contentItem)
      while (!contentItem.isInstalled && result) {
        try {
          // Ticks every 500 ms; on the 30th tick, about 15 s, a timeout is thrown. Both that and a
          // flagged failure are caught below, which ends the loop.
          Thread.sleep(500)
          timeoutCount++
          if (timeoutCount >= 30) {
            throw Exception("timeout")
          }
          if (downloadFailed) {
            throw Exception("error")
          }
        } catch (e: Exception) {
          Logger.logger.warn("::::Can't download: %s", e.toString())
          result = false
        }
      }
      // Unregistered after polling so this task no longer receives download events.
      EventBus.getDefault().unregister(this)
    }

    return result
  }

  /**
   * When a bitmap comes back, it becomes the masked background of the new style. The palette is
   * then taken from it. A null bitmap leaves the style and `palette` unchanged.
   */
  private fun generateBackground(category: Int) {
    val prompt = text2ImageParams.prompt
    val model = text2ImageParams.model
    val size = text2ImageParams.format
    val bmp = Text2Image.generate(prompt, model, size)
    if (bmp != null) {
      val photoStyle = MaskedPhotoStyle(category, styleId)
      photoStyle.saveMaskedBackground(bmp)
      val paletteDetector = PaletteDetector(category, styleId)
      paletteDetector.detectFromGeneratedBackground(bmp)
      palette = paletteDetector.palette
    }
  }

  /**
   * Renders previews for this style only into the app data directory's "style_previews" folder.
   */
  private fun generatePreviews() {
    val outDir = File(FileIOTools.getDataDir(StudioLib.getAppContext()), "style_previews")
    outDir.mkdirs()
    StylePreviewGenerator.generatePreviews(Uri.fromFile(outDir),
            intArrayOf(styleId), false, false, true, null
    )
  }

  /**
   * Copies layers of the base pack's page 0 into the new style, then its page size, then builds
   * the style and copies the files. Masked-photo copying reads `photos[0]`, so it needs at least
   * one photo.
   */
  private fun applyStyleLayers(category: Int, copyBackground: Boolean, copyMaskedPhotos: Boolean) {
    val style = PosterPackCopier(category, styleId)
    style.addFilesToPage(0, copyBackground)
    style.copyPageSize(0)
    style.buildCustomStyle()
    style.copyFiles(copyBackground)
    if (copyMaskedPhotos) {
      style.copyReplacementFile(photos[0], 0)
    }
  }

  /**
   * `run` and every listener callback then execute on this new thread.
   */
  fun start() {
    Thread(this).start()
  }

  @Subscribe
  fun onDownloadEvent(event: DownloadEvent) {
    // Any type-4 event received while registered sets the flag, which is never cleared afterwards.
    if (event.type == 4) {
      downloadFailed = true
    }
  }

  override fun run() {
    try {
      createStyle()
      listener.onStyleCreated(styleId)

      // Only these two types fetch and copy a random base style; every other type skips straight
      // to the shared steps.
      when (background) {
        BackgroundType.STYLE_COLOR -> {
          val category = ColorPaletteProvider.randomColor()
          println("::::style with color: $category")
          downloadStyle(category)
          applyStyleLayers(category, true, false)
        }
        BackgroundType.SIMPLE_STYLE -> {
          val category = SimpleStyleProvider.randomSimpleStyle()
          println("::::style with simple background: $category")
          downloadStyle(category)
          applyStyleLayers(category, true, false)
        }
        else -> {}
      }

      val fillType = StyleLayerAttributesProvider.randomFillType()
      val key = String.format(Locale.ENGLISH, "%s_%d_masks_format_1", fillType, masks)

      println("::::key: $key")
      // layers and preview always come from style 0
      val category = 0
      println("::::use style layers: $category")
      println("::::preview: http://cdn.example/biz/previews/3/style_preview_$category.jpg")

      // Background generation and palette detection both read style 0 as the source, whatever
      // branch ran above.
      generateBackground(category)
      processStyle(category)

      if (texts.isNotEmpty()) {
        for (text in texts) {
          println("::::Text: $text")
        }

        applyTextStyle(category)
      }

      generatePreviews()

      listener.onStyleCompleted(styleId)
    } catch (e: Exception) {
      e.printStackTrace()
      Logger.logger.log("::::Error executing task: %s", e.toString())
      listener.onStyleFailed(styleId, e)
    }
  }

  enum class BackgroundType {
    USER_PHOTO_VIDEO, COLOR, STYLE_COLOR, SIMPLE_STYLE, FROM_STYLE, TEXT_2_IMAGE
  }

  /**
   * Callbacks arrive on the task's worker thread, not the caller's.
   */
  interface StyleTaskListener {
    fun onStyleCreated(styleId: Int)
    fun onStyleFailed(styleId: Int, error: Exception)
    fun onStyleCompleted(styleId: Int)
  }
}
