/*
 * Builds analytics events from user actions and sends them through StudioLib's event-logging
 * calls. Most methods fill a string-keyed map and send one named event. The remote-config store
 * returned by StudioLib.getRemoteConfig() also holds state that several methods share. logAppStart
 * writes START_APP_TIME and clears first_start. logFirstSave needs first_start already cleared,
 * and logSaveEvent reports the time since START_APP_TIME and then resets it. logSaveEvent walks
 * every style cookie of every page layer. Along the way it sends per-item events for texts,
 * stickers, GIFs, filters and lists, then one save_event with totals, background type and optional
 * layer geometry.
 */
package com.ixlevia.posters.utils

import android.content.Intent
import android.graphics.RectF
import android.os.Build
import android.os.LocaleList
import android.text.TextUtils
import animation.AnimationLayer
import com.ixlevia.clipstudio.data.AudioCookie
import com.ixlevia.clipstudio.data.ClipAudioType
import com.ixlevia.photostudio.billing.utils.PackageLockCipher
import com.ixlevia.photostudio.data.cookies.SvgCookies
import com.ixlevia.photostudio.utils.StickersStore
import com.ixlevia.photostudio.utils.TextureRepository
import com.ixlevia.posters.data.cookie.BackgroundCookie
import com.ixlevia.posters.data.cookie.FillCookie
import com.ixlevia.posters.data.cookie.GifCookie
import com.ixlevia.posters.data.cookie.PhotoCookie
import com.ixlevia.posters.data.cookie.ShapeCookie
import com.ixlevia.posters.data.cookie.TextCookie
import com.ixlevia.posters.data.cookie.TextListCookie
import com.ixlevia.posters.data.style.ShapeType
import com.ixlevia.posters.utils.config.PosterConfig
import java.io.File
import java.util.HashMap
import java.util.Locale
import app.context.StudioLib
import app.texture.control.TransformUtils

object Statistics {
    /**
     * The constant name is what arrives in the "choice_v3" Intent extra and is parsed by
     * getFirstChoiceParam. The value string is what logSaveEvent writes out. For example, an extra
     * of "GROUP_ICON" is logged as "group_icon_v2".
     */
    enum class FirstChoiceParam(val value: String) {
        GROUP_ICON("group_icon_v2"),
        GROUP_MORE("group_more_v2"),
        CATEGORY_ICON("category_icon_v2"),
        CATEGORY_MORE("category_more_v2"),
        CATEGORY_TAGS("category_tags_v2"),
        POPULARS_ICON("populars_icon_v2"),
        POPULARS_MORE("populars_more_v2"),
        RECOMMENDED_ICON("recommended_icon_v2"),
        RECOMMENDED_MORE("recommended_more_v2"),
        TAGS_ICON("tags_icon_v2"),
        TAGS_MORE("tags_more_v2"),
        CREATE_NEW_EMPTY_STYLE("create_new_empty_style_v2"),
        CREATE_NEW_FROM_FILES_STYLE("create_new_from_files_style_v2"),
        CREATE_NEW_GIANT_SQUARE_STYLE("create_new_giant_square_style_v2"),
        MY_STYLES("my_styles_v2"),
        FAVORITE_ICON("favorite_icon_v2"),
        VIDEO_ICON("video_icon_v2"),
        VIDEO_MORE("video_more_v2"),
        BANNER_CATEGORY("banner_category"),
        BANNER_TAG("banner_tag"),
        BANNER_STYLE("banner_style"),
        BANNER_GROUP("banner_group");
    }

    @JvmStatic
    fun getFirstChoiceParam(intent: Intent?): FirstChoiceParam? {
        // Returns null when the intent, its extras or the extra is missing, or when the extra is
        // not a String. The takeIf check runs before getString is called. A string that names no
        // constant makes valueOf throw IllegalArgumentException, and nothing here catches it.
        return intent?.extras?.takeIf { it.get("choice_v3") is String }
            ?.getString("choice_v3")
            ?.let { FirstChoiceParam.valueOf(it) }
    }

    @JvmStatic
    private fun currentLocale(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList.getDefault().get(0).toString()
        } else {
            Locale.getDefault().toString()
        }

    @JvmStatic
    fun logHouseAds(isBanner: Boolean) {
        // One event name covers both ad kinds, and the "type" value tells them apart.
        val params = hashMapOf("type" to if (isBanner) "banner" else "interstitial")
        StudioLib.logEventWithMap("house_ads", null, params)
    }


    @JvmStatic
    fun logStyleSearch(keyword: String, category: String?) {
        val params = HashMap<String, String>()
        // The category is joined with an underscore, so keyword "cat" with category "pets" is
        // logged as "cat_pets". A null category leaves the keyword unchanged.
        params["keyword"] = keyword + (category?.let { "_$it" } ?: "")
        params["type"] = "keyword"
        params["locale"] = currentLocale()

        StudioLib.logEventWithMap("style_search", null, params)
    }

    @JvmStatic
    fun logNotExistTags(tags: List<String>) {
        // The event goes out only when the remote flag SEND_NOT_EXIST_TAGS is set. The second
        // argument is passed to isFlagSet as given.
        if (!StudioLib.getRemoteConfig().isFlagSet("SEND_NOT_EXIST_TAGS", "0")) return
        val params = HashMap<String, String>()
        // Joins the tags with ", ", so ["red", "sale"] becomes "red, sale". An empty list still
        // sends the event, with no tag text.
        var string = ""
        for (text in tags) {
            string += (if (string.isEmpty()) "" else ", ") + text
        }
        params["tag_texts"] = string
        params["type"] = "tag"
        params["locale"] = currentLocale()

        StudioLib.logEventWithMap("tag_search", null, params)
    }

    @JvmStatic
    fun logFirstSave(typesOfPopular: String?, categoriesConfiguration: String?) {
        val preferenceStore = StudioLib.getRemoteConfig()
        // Logs only once. It needs first_save still true and first_start already cleared, which
        // logAppStart does on the first launch. first_save is cleared before sending, so every
        // later call returns early.
        if (preferenceStore.getBoolean("first_save") && !preferenceStore.getBoolean("first_start")) {
            preferenceStore.putBoolean("first_save", false)
        } else {
            return
        }
        val params: MutableMap<String, String> = HashMap()
        // A null argument leaves its key out of the map rather than logging a placeholder.
        if (typesOfPopular != null) {
            params["type_of_populars"] = typesOfPopular
        }
        if (categoriesConfiguration != null) {
            params["categories_configuration"] = categoriesConfiguration
        }

        StudioLib.logEventWithMap("first_save_v2", null, params)
    }

    /**
     * Runs one pass over all cookies. It sends per-item events during the loop, and the totals and
     * flags gathered in params are sent as one save_event at the end.
     */
    @JvmStatic
    fun logSaveEvent(
        width: Int,
        height: Int,
        styleId: Int,
        originalId: Int,
        ratio: Float,
        gridFormat: String?,
        pageCookies: List<AnimationLayer>,
        saveType: String,
        audio: AudioCookie?,
        firstChoiceParam: FirstChoiceParam?,
        animationInterestLogParamValue: String,
        isChooseMusicOptionClicked: Boolean,
        isSavedWithWatermark: Boolean = false
    ) {
        // params becomes the save_event payload. layersParams gathers one geometry map per logged
        // layer and is sent later as JSON.
        val params = HashMap<String, String>()
        params["styleID"] = styleId.toString()
        params["originalId"] = originalId.toString()
        params["branch"] = PosterConstants.appPrefix
        val layersParams = ArrayList<Map<String, String>>()
        if (isSavedWithWatermark) {
            params["isSavedWithWatermark"] = "1"
        }
        val packsStore = StudioLib.getPacksStore()

        // Both chains test the same four pack ids in different orders. premium_v3 checks 7780
        // first, while premium_v3_check checks it last. So with 7780 and 7778 both not free,
        // premium_v3 is "PP" and premium_v3_check is "3m".
        if (!packsStore.isFree(7780)) {
            params["premium_v3"] = "PP"
        } else if (!packsStore.isFree(7777)) {
            params["premium_v3"] = "1m"
        } else if (!packsStore.isFree(7778)) {
            params["premium_v3"] = "3m"
        } else if (!packsStore.isFree(7779)) {
            params["premium_v3"] = "12m"
        } else {
            params["premium_v3"] = "no"
        }

        if (!packsStore.isFree(7777)) {
            params["premium_v3_check"] = "1m"
        } else if (!packsStore.isFree(7778)) {
            params["premium_v3_check"] = "3m"
        } else if (!packsStore.isFree(7779)) {
            params["premium_v3_check"] = "12m"
        } else if (!packsStore.isFree(7780)) {
            params["premium_v3_check"] = "PP"
        } else {
            params["premium_v3_check"] = "no"
        }
        // gridFormat is logged only for originalId 2. Text and layer details further down are
        // gated on originalId 1 instead.
        if (originalId == 2 && gridFormat != null) {
            params["gridFormat"] = gridFormat
        }

        firstChoiceParam?.let {
            params["choice_v3"] = it.value
        }

        params["ratio"] = ratio.toString()
        // The config is fetched once for the whole loop. Its isUseTLogging and isUseLayersLogging
        // flags matter only when originalId is 1. If getConfig returns anything other than a
        // PosterConfig, the cast throws ClassCastException.
        val config = StudioLib.getPacksConfig().getConfig(true) as PosterConfig

        var amountOfTexts = 0
        var amountOfStickers = 0
        var amountOfLists = 0
        var amountOfRects = 0
        var amountOfCircles = 0
        var amountOfPhotos = 0

        for (layer in pageCookies) {
            for (cookie in layer.styles) {
                if (cookie is TextCookie) {
                    amountOfTexts++
                    val font = StudioLib.getFontCatalog().getFontById(cookie.fontId)
                    // A font that is not found, or that PosterFontManager marks as a user font,
                    // still counts toward num_texts but sends no save_text_event_v2.
                    if (font != null && !PosterFontManager.isUserFontId(font.id)) {
                        val textParams = HashMap<String, String>()
                        // If the font has no fileName, the font id's string form is logged as
                        // fontName.
                        textParams["fontName"] = StudioLib.getFontCatalog().getFontById(cookie.fontId)?.fileName ?: cookie.fontId.toString()
                        textParams["pack_id"] = StudioLib.getFontCatalog()
                            .getCategoryOfFont(cookie.fontId).toString()
                        if (originalId == 1) {
                            if (config.isUseTLogging) {
                                // The text content is added only through
                                // PackageLockCipher.encrypt. The font name, formatted with
                                // Locale.US, is the first argument and the cookie's text is the
                                // second.
                                textParams["t"] = PackageLockCipher.encrypt(String.format(Locale.US, "%s", textParams["fontName"]), cookie.getText())
                            }
                            if (config.isUseLayersLogging) {
                                val layerMap = HashMap<String, String>()
                                layerMap["type"] = "text"
                                // Text coordinates are scaled by the page size, so a textLeft of
                                // 0.25 on a 1080-pixel-wide page is logged as 270.0.
                                layerMap["left"] = ((cookie.textLeft * width).toString())
                                layerMap["top"] = ((cookie.textTop * height).toString())
                                layerMap["width"] = ((cookie.textWidth * width).toString())
                                layerMap["height"] = ((cookie.textHeight * height).toString())
                                layerMap["angle"] = cookie.getAngle().toString()
                                layersParams.add(layerMap)
                            }
                        }
                        StudioLib.logEventWithMap("save_text_event_v2", null, textParams)
                    }
                } else if (cookie is SvgCookies) {
                    amountOfStickers++
                    if(StickersStore.getInstance().getPackIdForSticker(cookie.getId()) != 0) {
                        if (originalId == 1) {
                            if (config.isUseLayersLogging) {
                                val rect = RectF()
                                // TransformUtils.calculateBounds is given the page width and
                                // height. Its rectangle is logged without further scaling, unlike
                                // the text and photo layers.
                                rect.set(TransformUtils.calculateBounds(cookie, width, height, cookie.getX(), cookie.getY()))
                                val layerMap = HashMap<String, String>()
                                layerMap["type"] = "svg"
                                layerMap["left"] = rect.left.toString()
                                layerMap["top"] = rect.top.toString()
                                layerMap["width"] = (rect.right - rect.left).toString()
                                layerMap["height"] = (rect.bottom - rect.top).toString()
                                layerMap["angle"] = cookie.getAngle().toString()
                                layersParams.add(layerMap)
                            }
                        }
                        StudioLib.logEventWithParams(
                            "save_sticker_event", null,
                            mapOf(
                                "stickerID" to cookie.getId().toString(),
                                "pack_id" to StickersStore.getInstance().getPackIdForSticker(cookie.getId()).toString()
                            )
                        )
                    }
                } else if (cookie is GifCookie) {
                    // The pack name is the leading path segment. For a path "pack1/anim.gif",
                    // packName is "pack1", and since it holds no separator, sku is also "pack1".
                    // GIFs add to no total.
                    val packName = cookie.path.substring(0, cookie.path.indexOf(File.separator))
                    val sku = packName.substring(packName.indexOf(File.separator) + 1)
                    StudioLib.logEventLabels("save_gif_event", null, "sku:$sku")
                } else if (cookie is BackgroundCookie) {
                    val textureId = cookie.textureId
                    val gradientId = cookie.gradientId
                    // Gradients, plain colors, simple style videos and app textures are not counted as photos
                    if (textureId == -1) {
                        if (gradientId != -1) {
                            params["bgType_v3"] = "gradient"
                            params["gradientID"] = gradientId.toString()
                            continue
                        } else if (cookie.path.isEmpty()) {
                            params["bgType_v3"] = "color"
                            continue
                        } else if (cookie.isVideo) {
                            params["bgType_v3"] = "simple_style_video"
                            params["textureID"] = cookie.simpleStyleId.toString()
                            continue
                        } else {
                            params["bgType_v3"] = "simple_style_image"
                            params["textureID"] = cookie.simpleStyleId.toString()
                        }
                    } else if (TextureRepository.isRemoteId(textureId)) {
                        params["bgType_v3"] = "pixabay"
                    } else if (TextureRepository.isCustomId(textureId)) {
                        params["bgType_v3"] = "user_file"
                    } else if (TextureRepository.isCustomId(textureId)
                        || TextureRepository.isProvided(textureId)
                        || TextureRepository.isInPackType7(textureId)
                    ) {
                        params["textureID"] = textureId.toString()
                        params["bgType_v3"] = "app_file"
                    } else {
                        params["textureID"] = textureId.toString()
                        params["bgType_v3"] = "app_texture"
                        continue
                    }
                    // Only the simple_style_image branch and the branches that do not continue
                    // reach this line. bgType_v3 is a single key, so a later background, or a
                    // PhotoCookie when originalId is 1, overwrites it.
                    amountOfPhotos++
                } else if (cookie is PhotoCookie) {
                    // Each PhotoCookie counts as one photo. The flags below are set once any photo
                    // has the feature and are never cleared during the loop.
                    amountOfPhotos++
                    if (originalId == 1) {
                        params["bgType_v3"] = "user_file"
                    }
                    if (cookie.freePhoto) {
                        params["freePhoto"] = "1"
                    }
                    if (cookie.isVideo) {
                        params["isVideoInsideStyleSet"] = "true"
                    }
                    if (!TextUtils.isEmpty(cookie.uri)) {
                        params["users_file_used"] = "true"
                    }

                    if (cookie.segmentationApplied) {
                        params["segmentation_used"] = "1"
                    }

                    // A filterId of 0 means no filter. Each photo with a nonzero filter sends its
                    // own save_filter event, besides setting filters_used on the save event.
                    if (cookie.photoAdjustments != null) {
                        val filterId = cookie.photoAdjustments!!.filterId
                        if (filterId != 0) {
                            params["filters_used"] = "1"

                            val filterParams = HashMap<String, String>()
                            filterParams["id"] = filterId.toString()
                            StudioLib.logEventWithMap("save_filter", null, filterParams)
                        }
                        if (cookie.photoAdjustments!!.hasColorAdjustments()) {
                            params["tune_used"] = "1"
                        }
                    }
                    if (originalId == 1) {
                        if (config.isUseLayersLogging) {
                            // This local map shadows the event map of the same name, so these keys
                            // go only into layersParams. dstRectF is scaled by the page size the
                            // same way as text.
                            val params = HashMap<String, String>()
                            params["type"] = "photo"
                            params["left"] =
                                (width * cookie.dstRectF.left).toString()
                            params["top"] =
                                (height * cookie.dstRectF.top).toString()
                            params["width"] =
                                (width * (cookie.dstRectF.right - cookie.dstRectF.left)).toString()
                            params["height"] =
                                (height * (cookie.dstRectF.bottom - cookie.dstRectF.top)).toString()
                            params["angle"] = cookie.rotateAngle.toString()
                            layersParams.add(params)
                        }
                    }
                } else if (cookie is FillCookie) {
                    // A FillCookie only sets the video flag. Its inner photo is not counted in
                    // num_photos.
                    val photoCookie = cookie.photoCookie
                    if (photoCookie != null && photoCookie.isVideo) {
                        params["isVideoInsideStyleSet"] = "true"
                    }
                } else if (cookie is TextListCookie) {
                    amountOfLists++
                    val listParams = HashMap<String, String>()
                    // cookie.listType is used as an index into TextListType.values().
                    val listType = TextListType.values()[cookie.listType]
                    listParams["type"] = "list"
                    listParams["list_type"] = listType.name
                    listParams["column_count"] = cookie.columnCookies.size.toString()
                    // row_count is the length of the longest column. For columns of 3 and 5 texts
                    // it logs "5". maxOf needs at least one column and throws
                    // NoSuchElementException when there are none.
                    listParams["row_count"] = cookie.columnCookies.maxOf { it.textCookies.size }.toString()

                    (cookie.firstText as? TextCookie)?.let { firstTextCookie ->
                        val fontId = firstTextCookie.fontId
                        if (StudioLib.getFontCatalog().getFontById(fontId) != null) {
                            listParams["font_name"] = StudioLib.getFontCatalog().getFontById(fontId)?.fileName ?: fontId.toString()
                            listParams["pack_id"] = StudioLib.getFontCatalog()
                                .getCategoryOfFont(fontId).toString()
                        }

                        // For PRICE lists, the second font comes from the first text of the last
                        // column. The font_name and pack_id above come from firstText.
                        if (listType == TextListType.PRICE) {
                            (cookie.columnCookies.last().textCookies.first() as? TextCookie)?.let { secondTextCookie ->
                                val secondFontId = secondTextCookie.fontId
                                if (StudioLib.getFontCatalog().getFontById(secondFontId) != null) {
                                    listParams["second_font_name"] =
                                        StudioLib.getFontCatalog().getFontById(secondFontId)?.fileName ?:secondFontId.toString()
                                    listParams["second_pack_id"] = StudioLib.getFontCatalog()
                                        .getCategoryOfFont(secondFontId).toString()
                                }
                            }
                        }
                    }

                    StudioLib.logEventWithMap("save_list", null, listParams)
                } else if (cookie is ShapeCookie) {
                    // Shape types other than RECTANGLE and CIRCLE are not counted.
                    when (cookie.type) {
                        ShapeType.RECTANGLE -> amountOfRects++
                        ShapeType.CIRCLE -> amountOfCircles++
                    }
                }
            }
        }
        // The per-type totals are sent only for originalId 1, but num_photos is sent for every
        // save.
        if (originalId == 1) {
            params["num_stickers"] = amountOfStickers.toString()
            params["num_texts"] = amountOfTexts.toString()
            params["num_lists"] = amountOfLists.toString()
            params["num_rects"] = amountOfRects.toString()
            params["num_circles"] = amountOfCircles.toString()
        }
        params["num_photos"] = amountOfPhotos.toString()

        params["saveType_v2"] = saveType
        // A CUSTOM track logs "custom", and a THEME track with packId 12 logs "theme 12". With no
        // audio, or NONE, the result is "not_interesting" if the music option was clicked and "not
        // used" otherwise.
        val audioParam = when {
            audio !== null && audio.clipAudioType != ClipAudioType.NONE -> {
                when (audio.clipAudioType) {
                    ClipAudioType.CUSTOM -> "custom"
                    ClipAudioType.THEME -> "theme ${audio.packId}"
                    else -> "not used"
                }

            }
            isChooseMusicOptionClicked -> "not_interesting"
            else -> "not used"
        }
        params["audio_v3"] = audioParam
        params["animation_interest"] = animationInterestLogParamValue

        val configuration = StudioLib.getRemoteConfig()
        // Reports whole seconds since START_APP_TIME, so 95,400 ms gives "95". START_APP_TIME is
        // then reset, so the next save measures from this one rather than from logAppStart.
        params["session_time"] = ((System.currentTimeMillis() - configuration.getLong("START_APP_TIME")) / 1000).toString()
        configuration.putLong("START_APP_TIME", System.currentTimeMillis())

        if (config.categoriesConfiguration != null) {
            params["categories_configuration"] = config.categoriesConfiguration
        }

        // This cast assumes the packs store is a PosterPackManager. Any other type throws
        // ClassCastException.
        params["amount_of_custom_styles"] = (StudioLib.getPacksStore() as PosterPackManager).customStyle.size.toString()

        params["width"] = width.toString()
        params["height"] = height.toString()
        // Layers are collected only for originalId 1 with isUseLayersLogging on. Without any, the
        // "layers" key is left out rather than sent as an empty JSON array.
        if (layersParams.size > 0) {
            params["layers"] = GsonProvider.getGson().toJson(layersParams)
        }
        StudioLib.logEventWithMap("save_event", null, params)
    }

    @JvmStatic
    fun logAppStart() {
        // START_APP_TIME is reset on every start, which logSaveEvent's session_time depends on.
        // While first_start is true, this sends first_start_v3 with device details and clears the
        // flag. After that it sends app_start.
        val configuration = StudioLib.getRemoteConfig()
        configuration.putLong("START_APP_TIME", System.currentTimeMillis())
        if (!configuration.getBoolean("first_start")) {
            // logEventPairs takes alternating key and value entries in one array.
            StudioLib.logEventPairs("app_start",
                arrayOf("app_version", "1.4.32.208"))
        } else {
            configuration.putBoolean("first_start", false)
            StudioLib.logEventPairs("first_start_v3", arrayOf(
                "os", Build.VERSION.RELEASE.toString(),
                "device", Build.BRAND + " " + Build.MODEL,
                "app_version", "1.4.32.208",
                "locale", currentLocale()
            ))
        }
    }

    @JvmStatic
    fun logSuggestedTopic(text: String) {
        val params = HashMap<String, String>()
        params["text"] = text
        StudioLib.logEventWithMap("SuggestedTopic", null, params)
    }

    /**
     * commandLog is optional; when it is null, the ffmpeg_commands key is left out.
     */
    fun logBuildVideoError(errorMessage: String, retry: Boolean, ramSize: Long, stackTrace: String, styleId: Int, commandLog: String?) {
        val params = HashMap<String, String>()
        params["error_message"] = errorMessage
        params["would_retry"] = retry.toString()
        params["ram_size"] = ramSize.toString()
        params["device"] = Build.MODEL
        params["stacktrace"] = stackTrace
        params["styleId"] = styleId.toString()
        commandLog?.let {
            params["ffmpeg_commands"] = it
        }
        StudioLib.logEventWithMap("build_video_error_v2", null, params)
    }

    /**
     * logStartScreenGroup and the other logging methods below it send the same "start_screen"
     * event name, told apart by their "type" value.
     */
    fun logStartScreenGroup(categorySku: String) {
        val params = HashMap<String, String>()
        params["group_sku"] = categorySku
        params["type"] = "group"
        StudioLib.logEventWithMap("start_screen", null, params)
    }

    fun logMoreStyles(sku: String) {
        val params = HashMap<String, String>()
        // The sku "GROUPS" logs "more_groups" with no category. Any other sku is sent as
        // category_sku with type "more_styles".
        when (sku) {
            "GROUPS" -> {
                params["type"] = "more_groups"
            }
            else -> {
                params["category_sku"] = sku
                params["type"] = "more_styles"
            }
        }
        StudioLib.logEventWithMap("start_screen", null, params)
    }

    fun logFavorites() {
        val params = HashMap<String, String>()
        params["type"] = "favorites"
        StudioLib.logEventWithMap("start_screen", null, params)
    }

    fun logStartScreenV2() {
        // Sends an event with no parameters.
        StudioLib.logEventWithMap("v1_app_posters_v2_start_screen", null, emptyMap())
    }

    fun logSearchStyle(withCategory: Boolean) {
        val params = HashMap<String, String>()
        params["type"] = "search_style"
        // with_category is sent as "true" or "false".
        params["with_category"] = withCategory.toString()
        StudioLib.logEventWithMap("start_screen", null, params)
    }

    fun logTagStart(tag: String) {
        val params = HashMap<String, String>()
        params["tag"] = tag
        params["type"] = "tag"
        StudioLib.logEventWithMap("start_screen", null, params)
    }

    fun logYoutube(sku: String) {
        val params = HashMap<String, String>()
        params["video_category"] = sku
        params["type"] = "youtube"
        StudioLib.logEventWithMap("start_screen", null, params)
    }

    fun logStyleStart(packId: Int, category: String?) {
        val params = HashMap<String, String>()
        params["style_id"] = packId.toString()
        // A null category is sent as an empty value rather than leaving the key out.
        params["category"] = category ?: ""
        params["type"] = "style"
        StudioLib.logEventWithMap("start_screen", null, params)
    }
}
