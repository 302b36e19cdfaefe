package com.ixlevia.posters.data

import com.ixlevia.photostudio.data.PSPackage
import com.ixlevia.photostudio.utils.packs.PackValidity
import com.ixlevia.posters.utils.StyleParser

/**
 * Package stored under the "biz/" tree with a fixed pack version; it starts unlocked (loadPaidStyles locks
 * the paid ones).
 */
class AppPackage(id: Int, url: String, sku: String) :
    PSPackage(id, url, sku, 0) {

    init {
        locked = false
    }

    fun loadStyle() {
        val style = StyleParser.parseStyle(this)
        styleEnabled = style.isHeadlines
        _style = style
    }

    private var _style: PackValidity? = null

    override fun getContent(): PackValidity = style

    val style: PackValidity
        get() {
            // Reparses when no style is cached or the cached one is invalid; the `!!` relies on
            // loadStyle always assigning _style.
            if (_style?.isValid != true) loadStyle()
            return _style!!
        }

    /**
     * The next getStyle call reparses the style.
     */
    fun clearStyle() {
        _style = null
    }

    fun buildZipPath(locale: String): String {
        var locale: String? = locale
        // Locale "de" gives "biz/20/de/<sku>.zip"; "" or "en" gives "biz/20/<sku>.zip".
        locale = if (locale!!.length > 0 && locale != "en") {
            if (!locale.contains("/")) locale + "/" else locale
        } else {
            ""
        }
        return basePath + packVersion + "/" + locale + "" + sku + ".zip"
    }

    fun getZipPath(): String {
        return buildZipPath("")
    }

    override fun getUrl(): String = getZipPath()

    val isStyleLoaded: Boolean
        get() = _style?.isValid ?: false
    var styleEnabled = false
        private set

    /** A custom style is made on the device, so it is installed from the start. */
    var isCustom: Boolean
        get() = isInstalled
        set(value) {
            isInstalled = value
        }
    @JvmField var flagOverride: Boolean? = null

    @JvmName("applyFlagOverride")
    fun setFlagOverride(flag: Boolean?) {
        flagOverride = flag
    }

    companion object {
        private const val packVersion = 20
        private const val basePath = "biz/"
    }
}
