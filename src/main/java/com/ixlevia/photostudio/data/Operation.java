/*
 * Describes one edit applied to a photo: an integer type code, an optional cookie object holding
 * that edit's settings, and a UUID identifying the edit. Edits are stored either by Java
 * serialization or as JSON through the nested DeSerializer. The JSON form records the cookie's
 * class name so the cookie can be rebuilt with its concrete type. Equality and hashing compare
 * only type and cookie, while copy keeps the UUID and duplicates Copyable cookies. typeName maps
 * type codes to the English labels shown for an edit.
 */
package com.ixlevia.photostudio.data;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ixlevia.photostudio.data.cookies.Copyable;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;

import java.util.Objects;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Operation implements Serializable, Copyable {
    /**
     * Type codes are written as plain integers into JSON, so an existing value must not change or
     * saved edits will load as a different type.
     */
    public static final int FILTERS = 0;
    public static final int FRAME = 1;
    public static final int COLORS = 2;
    public static final int BRIGHTNESS = 3;
    public static final int CONTRAST = 4;
    public static final int HUE = 5;
    public static final int SATURATION = 6;
    public static final int RESIZE = 7;
    public static final int ROTATE = 8;
    public static final int CROP = 9;
    public static final int STRETCH = 10;
    public static final int COLOR_SPLASH = 11;
    public static final int EFFECT = 13;
    public static final int PIP_EFFECT = 14;
    public static final int LENS_BOOST = 15;
    public static final int TEXT_OLD = 16;
    public static final int COLOR_TEMPERATURE = 17;
    public static final int TEXT = 18;
    public static final int BIG_DECOR = 24;
    public static final int STICKER = 25;
    public static final int FREE_ROTATE = 26;
    public static final int SHAPE = 27;
    public static final int PAINT = 28;
    public static final int BLEND = 29;
    public static final int MIRROR = 30;
    public static final int LIGHT = 31;
    public static final int POLYLINE = 32;
    public static final int MANUAL_CORRECTION = 33;
    public static final int VIGNETTE = 34;
    public static final int SLOPE = 35;
    public static final int LEVELS = 36;
    public static final int FIGURES = 37;
    public static final int WATERMARK = 38;
    public static final int VIDEO_EFFECT = 39;
    public static final int BRIGHTNESS_CONTRAST = 40;
    public static final int HST = 41;
    public static final int AUDIO = 42;

    public static final int RED_EYES = 102;
    public static final int BLUR = 103;
    public static final int AREA_AUTO_LEVELS = 104;
    public static final int CLONE = 105;
    public static final int NO_CROP = 106;
    public static final int CUT = 107;
    public static final int SMART_EFFECT = 108;

    public static final int EFFECT_3D = 110;
    public static final int ART_TEXT = 111;
    public static final int WHIRL = 112;
    public static final int RIPPLE = 113;
    public static final int GROW_SHRINK = 114;
    public static final int REPLACE_BG = 115;
    public static final int REMOVE_OBJECT = 116;
    public static final int IMAGE_STYLIZATION = 117;
    public static final int OUTLINE = 118;
    public static final int CARTOONIZE = 119;
    public static final int SHARP = 120;
    public static final int DENOISE = 121;
    public static final int PIX2PIX = 122;
    public static final int ENHANCE_TOOL = 123;
    public static final int CARTOON_TOOL = 124;
    public static final int FACE_RECOGNITION = 125;
    public static final int RADIAL_BLUR = 126;
    public static final int COLORIZE = 127;
    public static final int UNCROP = 128;
    public static final int BLUR_BACKGROUND = 129;
    public static final int UPSCALE = 130;
    public static final int AUTO_TUNE = 131;
    public static final int SKIN_BEAUTY = 132;
    public static final int HSL = 133;
    public static final int STICKER_GENERATOR = 134;
    public static final int TEXT_TO_IMAGE = 135;
    public static final int FILM_GRAIN = 136;
    public static final int FACE_SWAP = 138;
    public static final int AI_BG = 139;
    public static final int ADD_PHOTO = 140;

    /**
     * Largest int, so it cannot clash with the small codes above; typeName labels it "Original".
     */
    public static final int ORIGINAL = Integer.MAX_VALUE;

    /**
     * Constructor
     *
     * @param type operation type.
     */
    public Operation(final int type) {
        // Delegates with a null cookie; the edit still gets a random UUID.
        this(type, null);
    }

    /**
     * Constructor
     *
     * @param type operation type.
     * @param cookie cookies.
     */
    public Operation(final int type, final Object cookie) {
        this.type = type;
        this.cookie = cookie;
        // Every new edit gets a fresh random UUID; copy and the JSON reader overwrite it to keep
        // an existing identity.
        uuid = UUID.randomUUID();
    }

    /**
     * Fixed version id, so Java-serialized edits stay readable as long as the class's serialized
     * shape is unchanged.
     */
    private static final long serialVersionUID = 691049493253644944L;

    /**
     * Not final, so copy and deserialize can replace it; it takes no part in equals or hashCode.
     */
    private UUID uuid;

    /**
     * Package-private accessors used by copy and by the JSON serializer.
     */
    UUID readUuid() {
        return uuid;
    }

    void writeUuid(final UUID uuid) {
        this.uuid = uuid;
    }

    private final int type;
    /**
     * Any object; for Java serialization of the edit to succeed, the cookie must itself be
     * Serializable, since it is written as a field.
     */
    private Object cookie;

    int readType() {
        return type;
    }

    Object readCookie() {
        return cookie;
    }

    /**
     * Same as passing a null cookie, so STICKER gives "Stickers" here.
     */
    public static String typeName(final int type) {
        return typeName(type, null);
    }

    public static String typeName(final int type, final Object cookie) {
        // Cases 20, 50, 100 and 101 have labels but no named constant in this class. Unknown codes
        // fall to the default, so 43 gives "type: 43".
        switch (type) {
            case ORIGINAL: {
                return "Original";
            }
            case 20: {
                return "Selective color";
            }
            case FRAME: {
                return "Frames";
            }
            case WATERMARK: {
                return "Watermark";
            }
            case EFFECT: {
                return "Effects";
            }
            case PIP_EFFECT: {
                return "PIP Effects";
            }
            case LENS_BOOST: {
                return "Lens Boost";
            }
            case AUDIO: {
                return "Audio";
            }
            case FILTERS: {
                return "Filters";
            }
            case COLORS: {
                return "Change colors";
            }
            case BRIGHTNESS: {
                return "Brightness";
            }
            case CONTRAST: {
                return "Contrast";
            }
            case HUE: {
                return "Hue";
            }
            case 50: {
                return "Text editor";
            }
            case RESIZE: {
                return "Resize";
            }
            case CROP: {
                return "Crop";
            }
            case ROTATE: {
                return "Rotate";
            }
            case STRETCH: {
                return "Stretch";
            }
            case FREE_ROTATE: {
                return "Free rotate";
            }
            case COLOR_TEMPERATURE: {
                return "Temperature";
            }
            case SATURATION: {
                return "Saturation";
            }
            // The old and new text codes share one label.
            case TEXT_OLD:
            case TEXT: {
                return "Text";
            }
            case COLOR_SPLASH: {
                return "Color Splash";
            }
            case SHAPE: {
                return "Shape";
            }
            case PAINT: {
                return "Paint";
            }
            case BLEND: {
                return "Blend";
            }
            case MIRROR: {
                return "Mirror";
            }
            case LIGHT: {
                return "Lightning";
            }
            case STICKER: {
                // The cookie decides between two labels for the same code: a
                // StickerOperationCookie whose isDecor is true gives "Decor", and any other cookie
                // or null gives "Stickers".
                if (cookie instanceof StickerOperationCookie && ((StickerOperationCookie) cookie).isDecor()) {
                    return "Decor";
                }
                return "Stickers";
            }
            case BIG_DECOR: {
                return "Big decor";
            }
            case POLYLINE: {
                return "Curves";
            }
            case MANUAL_CORRECTION: {
                return "Manual correction";
            }
            case VIGNETTE: {
                return "Vignette";
            }
            case SLOPE: {
                return "Slope";
            }
            case LEVELS: {
                return "Levels";
            }
            case FIGURES: {
                return "Figures";
            }
            case 100: {
                return "Auto-levels";
            }
            case 101: {
                return "Sharpening";
            }
            case BLUR: {
                return "Blur";
            }
            case RED_EYES: {
                return "Red Eyes";
            }
            case AREA_AUTO_LEVELS: {
                return "Area-Auto-levels";
            }
            case CLONE: {
                return "Cloning";
            }
            case NO_CROP: {
                return "No crop";
            }
            case CUT: {
                return "Cut";
            }
            case SMART_EFFECT: {
                return "Smart effects";
            }
            case EFFECT_3D: {
                return "3D Effect";
            }
            case ART_TEXT: {
                return "Art text";
            }
            case WHIRL: {
                return "Whirl";
            }
            case RIPPLE: {
                return "Ripple";
            }
            case GROW_SHRINK: {
                return "Grow-shrink";
            }
            case REPLACE_BG: {
                return "Replace background";
            }
            case SHARP: {
                return "AI Sharpen";
            }
            case DENOISE: {
                return "AI Denoise";
            }
            case PIX2PIX: {
                return "Pix2Pix";
            }
            case ENHANCE_TOOL: {
                return "Enhance tool";
            }
            case CARTOON_TOOL: {
                return "Cartoon tool";
            }
            case FACE_RECOGNITION: {
                return "Facial recognition";
            }
            case RADIAL_BLUR: {
                return "Radial blur";
            }
            case COLORIZE: {
                return "Colorize";
            }
            case FACE_SWAP: {
                return "Face swap";
            }
            case UNCROP: {
                return "Uncrop";
            }
            case ADD_PHOTO: {
                return "Add photo";
            }
            case BLUR_BACKGROUND: {
                return "Blur background";
            }
            case UPSCALE: {
                return "Upscale";
            }
            case AUTO_TUNE: {
                return "Auto tune";
            }
            case SKIN_BEAUTY: {
                return "Skin Beauty";
            }
            case HSL: {
                return "HSL";
            }
            case STICKER_GENERATOR: {
                return "Sticker generator";
            }
            case TEXT_TO_IMAGE: {
                return "Text to image";
            }
            case FILM_GRAIN: {
                return "Film grain";
            }
            case IMAGE_STYLIZATION: {
                return "Image stylization";
            }
            case OUTLINE: {
                return "Outline";
            }
            case CARTOONIZE: {
                return "Cartoonize";
            }
            case AI_BG: {
                return "AI background";
            }
            case REMOVE_OBJECT: {
                return "Remove object";
            }
            case VIDEO_EFFECT: {
                return "Video effect";
            }
            case BRIGHTNESS_CONTRAST: {
                return "Brightness/Contrast";
            }
            case HST: {
                return "HST";
            }
            default: {
                return "type: " + type;
            }
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Operation operation = (Operation) o;

        // The UUID is left out, so edits with different UUIDs compare equal when their type and
        // cookie match.
        return type == operation.type && Objects.equals(cookie, operation.cookie);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal edits hash alike; for example, type 8 with
        // a null cookie hashes to 8.
        int result = type;
        result = 31 * result + (cookie != null ? cookie.hashCode() : 0);
        return result;
    }

    @Override
    public Operation copy() {
        Operation operation;
        // Copyable cookies are copied, so changing the copy's settings leaves this edit untouched;
        // any other cookie is shared by both edits.
        if (cookie instanceof Copyable) {
            operation =  new Operation(type, ((Copyable) cookie).copy());
        } else {
            operation =  new Operation(type, cookie);
        }
        // The copy keeps this UUID, so it still identifies the same edit.
        operation.writeUuid(uuid);
        return operation;
    }

    public Object getCookie() {
        return cookie;
    }

    public boolean hasText() {
        // True for a TEXT edit whose MultiTextCookie reports hasAnyFlagged, or for a TEXT_OLD edit
        // whose TextCookie has animation enabled; any other type or cookie gives false.
        if (type == TEXT && cookie instanceof MultiTextCookie && ((MultiTextCookie) cookie).hasAnyFlagged()) {
            return true;
        }
        return type == TEXT_OLD && cookie instanceof TextCookie && ((TextCookie) cookie).isAnimationEnabled();
    }

    public String getTypeName() {
        return typeName(type, getCookie());
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Operation: " + getTypeName();
    }

    /**
     * The JSON form has "type" and "uuid". When a cookie exists it also has "class" and "cookie",
     * plus "arrayType" for non-empty lists.
     */
    public static class DeSerializer implements JsonDeserializer<Operation>, JsonSerializer<Operation> {
        @Override
        public Operation deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
            JsonObject jsonObject = je.getAsJsonObject();

            // "type" is required: if the member is missing, get returns null and getAsInt throws a
            // NullPointerException.
            int operationType = jsonObject.get("type").getAsInt();

            JsonElement classNameElement = jsonObject.get("class");

            Object cookie = null;
            if (classNameElement != null) {
                String className = classNameElement.getAsString();
                try {
                    // Looks up the cookie class by the fully qualified name written by serialize;
                    // if that class cannot be found, the catch leaves the cookie null and the edit
                    // still loads.
                    Class cookieClazz = Class.forName(className);
                    JsonElement cookieElement = jsonObject.get("cookie");

                    // Lists are rebuilt element by element because a raw list class carries no
                    // element type. Each element is read as the class recorded in "arrayType",
                    // giving an ArrayList whatever list class was saved.
                    if (jsonObject.has("arrayType") && cookieElement instanceof JsonArray) {
                        cookie = new ArrayList<>();
                        JsonArray cookieArray = (JsonArray) cookieElement;
                        Class arrayClazz = Class.forName(jsonObject.get("arrayType").getAsString());
                        for (JsonElement arrayElement : cookieArray) {
                            ((List) cookie).add(jdc.deserialize(arrayElement, arrayClazz));
                        }
                    } else {
                        // Without "arrayType", which includes an empty list, Gson reads the cookie
                        // directly as the recorded class.
                        cookie = jdc.deserialize(cookieElement, cookieClazz);
                    }

                } catch (ClassNotFoundException e) {
                    cookie = null;
                }
            }

            // The constructor assigns a random UUID, which is replaced below when the JSON carries
            // one.
            Operation operation = new Operation(operationType, cookie);

            if (jsonObject.has("uuid")) {
                String uuid = jsonObject.get("uuid").getAsString();
                // An empty or missing uuid keeps the random one; a malformed non-empty string
                // makes UUID.fromString throw IllegalArgumentException.
                if (!TextUtils.isEmpty(uuid)) {
                    operation.writeUuid(UUID.fromString(uuid));
                }
            }

            return operation;
        }

        @Override
        public JsonElement serialize(Operation src, Type stype, JsonSerializationContext jsc) {
            JsonObject jsonOperation = new JsonObject();
            jsonOperation.add("type", new JsonPrimitive(src.readType()));
            // The uuid is always written, so an edit read back keeps its identity.
            jsonOperation.add("uuid", new JsonPrimitive(src.readUuid().toString()));
            if (src.readCookie() != null) {
                Class cookieClass = src.readCookie().getClass();
                jsonOperation.add("class", new JsonPrimitive(cookieClass.getName()));
                if (src.readCookie() instanceof List) {
                    List cookieList = (List) src.readCookie();
                    if (!cookieList.isEmpty()) {
                        // The element type comes from the first element only, so every element is
                        // read back as that class; an empty list writes no arrayType.
                        jsonOperation.add("arrayType", new JsonPrimitive(cookieList.get(0).getClass().getName()));
                    }
                }
                // Serializes with the runtime class so subclass fields are written, matching the
                // class name recorded above.
                jsonOperation.add("cookie", jsc.serialize(src.readCookie(), cookieClass));
            }
            return jsonOperation;
        }
    }

}
