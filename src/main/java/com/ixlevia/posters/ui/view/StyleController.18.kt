package com.ixlevia.posters.ui.view

import android.net.Uri
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import app.ui.callbacks.DialogListener
import app.ui.callbacks.ViewProgressListener
import com.ixlevia.photostudio.utils.PSFileProvider
import com.ixlevia.photostudio.utils.SoftKeyboardWatcher
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.photostudio.visual.components.BottomBar
import com.ixlevia.photostudio.visual.components.CustomEditText
import com.ixlevia.posters.data.style.Style
import com.ixlevia.posters.data.style.StyleBase
import com.ixlevia.posters.history.BaseStyleHistoryItem
import com.ixlevia.posters.history.HistoryManager
import com.ixlevia.posters.ui.layer.BackgroundLayer
import com.ixlevia.posters.ui.layer.FillLayer
import com.ixlevia.posters.ui.layer.PhotoLayer
import com.ixlevia.posters.ui.layer.ShapeLayer
import com.ixlevia.posters.ui.layer.StyleTextLayer
import com.ixlevia.posters.ui.layer.SvgLayerElement
import com.ixlevia.posters.ui.layer.TextListLayer
import com.ixlevia.posters.ui.layer.WatermarkLayer
import com.ixlevia.posters.ui.listener.ValueType
import com.ixlevia.posters.utils.AppConfig
import com.ixlevia.posters.utils.StyleSelection
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StyleController : BaseStyleController<StylePageLayout>(),
    ViewProgressListener,
    HistoryManager.HistoryListener<BaseStyleHistoryItem?>,
    HistoryManager.UndoRedoAvailabilityListener,
    TextView.OnEditorActionListener,
    SoftKeyboardWatcher.KeyboardListener {

    companion object

    private var areChangesSaved = false
    private var pendingJob2: DialogListener? = null
    private var isDirty = false
    private var backgroundChanged = false

    private var firstRun = false
    private var withEdittext = false

    private val eventManager: SoftKeyboardWatcher
    private val counter: AtomicLong

    private var lastUpdateTime = 0L
    private var lastUpdateTime2 = 0L
    private var finalProgress2 = 0

    private var customWatermarkStyle = false

    private var animationEnabled = false

    private var isLayoutReady = false

    private lateinit var style: Style
    private var pendingHistoryPair: Pair<BaseStyleHistoryItem, BaseStyleHistoryItem>? = null
    private var editText: CustomEditText? = null

    private val baseHeight: Int
    private val maxHeight: Int
    private var currentPosition = 0
    private var isExpanded = false
    private var styleCookies: Map<Int, StyleBase>? = null
    private val bottomBarLazy: Lazy<BottomBar>
    private val lazyDependency: Lazy<*>
    private val gridItemSize: Int

    private var alwaysShowSave = false
    private var isLocked = false
    private val toolbar: Toolbar
    private val backgroundApplier: StyleSelection
    private var optionsHeightMinCompact: Int = 0

    fun applyValue(value: Int, valueType: ValueType, cookie: StyleBase?, addToHistory: Boolean) {
        // Calls made before the style layout is initialized are ignored.
        if (!isStyleLayoutInitialized()) return
        val layout = styleLayout
        // Prepares the layout and opens a change on the selected layer before any branch mutates
        // it.
        layout.prepareForChange()
        val layer = layout.selected
        layout.beginLayerChange(layer)
        when (layer) {
            is StyleTextLayer -> {
                when (valueType) {
                    ValueType.BACKGROUND_COLOR -> layer.component.setBackgroundColor(value, true)
                    ValueType.TEXT_BORDER -> {
                        layer.component.setBorderColor(value)
                        layer.component.invalidate()
                    }
                    ValueType.SHADOW -> {
                        layer.component.setShadowColor(value)
                        layer.component.invalidate()
                    }
                    else -> layer.component.setTextColor(value, true)
                }
            }
            is SvgLayerElement -> {
                when (valueType) {
                    ValueType.SHADOW -> {
                        layer.svgView.setShadowColor(value)
                        layer.svgView.invalidate()
                    }
                    ValueType.ELEMENT_FILL -> {
                        layer.svgView.resetFill()
                        layer.svgView.setFillColor(value)
                    }
                    ValueType.GLOW -> layer.svgView.setGlowColor(value)
                    ValueType.BORDER -> {
                        // Only the border colour changes; the current border size is kept.
                        layer.svgView.setBorder(value, layer.svgView.borderSize)
                    }
                    ValueType.TEXTURE -> layer.svgView.setTexture(value, true)
                    else -> {}
                }
            }
            is WatermarkLayer -> {
                layer.textLayer.setTextColor(value, true)
                layer.refresh()
            }
            is FillLayer -> if (valueType === ValueType.STYLE) {
                applyStyle(value, cookie, addToHistory)
            } else {
                layer.setColor(value)
                layout.invalidate()
            }
            is PhotoLayer -> {
                when (valueType) {
                    ValueType.SHADOW -> {
                        layer.setShadowColor(value)
                        layout.invalidate()
                    }
                    ValueType.TEXTURE -> {
                        val newTextureId = TextureRepository.resolveTextureId(value)
                        val textureItem =
                            TextureRepository.getInstance().getTexture(newTextureId)
                        // The `!!` throws if no file URI can be built for the texture path.
                        val uri = PSFileProvider.getFileUri(
                            activity,
                            "com.ixlevia.posters.provider",
                            File(textureItem.path)
                        )!!
                        // The photo at index 0 is replaced by the texture file, keeping the
                        // resolved texture id.
                        replaceLayerFromUri(uri, textureItem.path, 0, false, false, newTextureId, cookie)
                    }
                    // Uses applyStyle's default history behaviour, because addToHistory is not
                    // passed on here.
                    ValueType.STYLE -> applyStyle(value, cookie)
                    else -> {}
                }
            }
            is BackgroundLayer -> {
                // The page index is reset to -1 before any background change.
                setPageIndex(-1)
                when (valueType) {
                    ValueType.TEXTURE, ValueType.CUSTOM_BACKGROUND -> {
                        backgroundApplier.selectTexture(value)

                        // For a template style, the original id is set on both the content's Style
                        // and the current style, so the two stay in step. The same pair of calls
                        // is repeated for gradients and colours.
                        if (AppConfig.isTemplateStyle(getStyleId())) {
                            (styleContent!!.content as Style).setOriginalId(1)
                            getStyle().setOriginalId(1)
                        }
                        // Any listener in pendingJob2 is told to cancel before the new texture is
                        // scheduled, and is confirmed after the texture is applied. The field is
                        // read again at that point, so a listener set during the delay is the one
                        // confirmed.
                        pendingJob2?.onCancel()
                        // Apply the texture off the main thread after a short delay, then refresh the screen
                        activity.lifecycleScope.launch {
                            delay(500)
                            withContext(Dispatchers.IO) {
                                updateStyleValue(value, layer, this@StyleController)
                            }
                            // The launch runs on lifecycleScope's main dispatcher and withContext
                            // returns there, so views and the options menu are refreshed on the
                            // main thread. The whole block is dropped if the activity's lifecycle
                            // ends during the delay or the IO work.
                            styleLayout.invalidate()
                            activity.invalidateOptionsMenu()
                            pendingJob2?.onConfirm()
                        }
                    }
                    ValueType.STYLE -> applyStyle(value, cookie)
                    ValueType.ORIGINAL_ID -> {
                        saveCurrentStyleId(value)
                    }
                    ValueType.GRADIENT -> {
                        if (AppConfig.isTemplateStyle(getStyleId())) {
                            (styleContent!!.content as Style).setOriginalId(1)
                            getStyle().setOriginalId(1)
                        }
                        // The texture, path and video range are cleared so that the gradient is
                        // the only background source left in the style item.
                        val background = layer.styleItem
                        background.textureId = -1
                        background.path = ""
                        background.videoStart = 0L
                        background.videoEnd = 0L
                        background.gradientId = value
                        layer.backgroundComponent.setGradient(value)
                    }
                    else -> {
                        if (AppConfig.isTemplateStyle(getStyleId())) {
                            (styleContent!!.content as Style).setOriginalId(1)
                            getStyle().setOriginalId(1)
                        }
                        // A plain colour clears the gradient, texture, path and video range,
                        // leaving the colour as the background's only source.
                        val background = layer.styleItem
                        background.colorValue = value
                        background.gradientId = -1
                        background.textureId = -1
                        background.path = ""
                        background.videoStart = 0L
                        background.videoEnd = 0L
                        layer.backgroundComponent.setColor(value)
                    }
                }
            }
            is TextListLayer -> when (valueType) {
                ValueType.TEXT_BORDER -> {
                    layer.controllerView.setBorderColor(value)
                }
                else -> {
                    layer.controllerView.setTextColor(value)
                }
            }
            is ShapeLayer -> when (valueType) {
                ValueType.BORDER -> {
                    layer.shapeComponent.setBorderColor(value)
                }
                else -> {
                    layer.shapeComponent.setFillColor(value)
                }
            }
            else -> {}
        }
    }

    /**
     * Every history change marks the work as unsaved and dirty, then triggers an autosave.
     */
    override fun onHistoryChanged() {
        areChangesSaved = false
        isDirty = true
        autoSaveProject()
    }

    /**
     * The value is the bottom bar's height, which is 0 until the bar has been laid out.
     */
    val toolbarHeight: Int
        get() {
            return getBottomBar().height
        }

    fun applyAlpha(alpha: Int, valueType: ValueType) {
        if (!isStyleLayoutInitialized()) return

        when (val layer = styleLayout.selected) {
            is StyleTextLayer -> {
                when (valueType) {
                    ValueType.BACKGROUND_COLOR -> layer.component.setBackgroundAlpha(alpha, true)
                    ValueType.SHADOW -> {
                        layer.component.setShadowAlpha(alpha)
                        layer.component.invalidate()
                    }
                    else -> layer.component.setTextAlpha(alpha, true)
                }
            }
            is SvgLayerElement -> {
                when (valueType) {
                    ValueType.SHADOW -> {
                        layer.svgView.setShadowAlpha(alpha)
                        layer.svgView.invalidate()
                    }
                    ValueType.ELEMENT_FILL -> layer.svgView.setFillAlpha(alpha)
                    ValueType.GLOW -> layer.svgView.setGlowAlpha(alpha)
                    else -> {}
                }
            }
            is WatermarkLayer -> {
                layer.textLayer.setTextAlpha(alpha, true)
                layer.refresh()
            }
            is FillLayer -> {
                layer.setColorAlpha(alpha)
                styleLayout.invalidate()
            }
            is BackgroundLayer -> {
                // For a BackgroundLayer the valueType is ignored and the whole background
                // component takes the alpha.
                layer.backgroundComponent.setAlpha(alpha)
            }
            is PhotoLayer -> {
                // For a PhotoLayer the alpha always goes to the shadow, whatever the valueType.
                layer.setShadowAlpha(alpha)
                styleLayout.invalidate()
            }
            is TextListLayer -> {
                layer.controllerView.setTextAlpha(alpha)
            }
            is ShapeLayer -> when (valueType) {
                ValueType.BORDER -> {
                    layer.shapeComponent.setBorderAlpha(alpha)
                }
                else -> {
                    layer.shapeComponent.setFillAlpha(alpha)
                }
            }
            else -> {}
        }

    }

    /**
     * A history item is pushed only when a PhotoLayer is selected. For any other layer this does
     * nothing.
     */
    fun applyTextEvent(event: String) {
        val layer = styleLayout.selected as? PhotoLayer ?: return
        pushSyncHistoryItem(layer.createHistoryItem(event))
    }

    fun applyStringValue(value: String, valueType: ValueType, cookie: StyleBase?) {
        val layer = styleLayout.selected
        if (layer is BackgroundLayer) {
            // The background is replaced only when the path differs from the current one, and it
            // keeps its own layer index.
            if (valueType == ValueType.BACKGROUND_PATH && value != layer.backgroundComponent.path) {
                val uri = Uri.fromFile(File(value))
                replaceLayerFromUri(uri, value, layer.layerIndex, false, false, 0, cookie)
                return
            }
            if (styleLayout.selected == layer) {
                styleLayout.updateLayer(layer)
            }
        } else if (layer is PhotoLayer || layer is FillLayer) {
            // A photo or fill layer is replaced at index 0. Value types other than BACKGROUND_PATH
            // and URI are ignored.
            if (valueType == ValueType.BACKGROUND_PATH) {
                val uri = Uri.fromFile(File(value))
                replaceLayerFromUri(uri, value, 0, false, false, 0, cookie)
            } else if (valueType == ValueType.URI) {
                // A content URI has no file path, so null is passed in its place.
                val uri = Uri.parse(value)
                replaceLayerFromUri(uri, null, 0, false, false, 0, cookie)
            }
        }
    }
}
