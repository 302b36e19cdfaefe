/*
 * Holds a text-style template: a template id and a TextCookie set up through Builder, plus a
 * MultiColorType. A static helper assigns per-character colors to a TextEditorComponent according
 * to a MultiColorType. MultiColorTypeAdapter reads and writes a MultiColorType for Gson as an
 * object with a single mcName field.
 */
package com.ixlevia.photostudio.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.visual.components.TextEditorComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Random;

public class TextEditorMagicTemplate {

    public enum MultiColorType {
        NONE, LEFT_TO_RIGHT, RANDOM, POPULARITY
    }

    public static class Builder {

        private int templateId;
        /**
         * Builder offers no setter for this, so it stays NONE and build copies that value into the
         * template.
         */
        private MultiColorType multiColorType = MultiColorType.NONE;

        /**
         * Used as is when setCookie is never called.
         */
        private TextCookie cookie = new TextCookie();

        public Builder() {
        }

        public TextEditorMagicTemplate build() {
            return new TextEditorMagicTemplate(this);
        }

        public Builder setTemplateId(int templateId) {
            this.templateId = templateId;
            return this;
        }

        /**
         * Uses only the selected cookie of the MultiTextCookie and wraps it in a new TextCookie.
         */
        public Builder setCookie(MultiTextCookie cookie) {
            TextCookie tc = cookie.getSelectedCookie();
            this.cookie = new TextCookie(tc);
            return this;
        }
    }

    private int templateId;
    private TextEditorMagicTemplate.MultiColorType multiColorType;
    private TextCookie cookie;

    /**
     * Takes the builder's cookie instance and sets its id to templateId, so the cookie carries the
     * template's id.
     */
    public TextEditorMagicTemplate(Builder builder) {
        this.templateId = builder.templateId;
        multiColorType = builder.multiColorType;
        cookie = builder.cookie;
        cookie.setId(templateId);
    }

    public TextCookie getCookie() {
        return cookie;
    }

    /**
     * Returns the cookie's font id.
     */
    public int getCookieValue() {
        return cookie.getFontId();
    }

    public int getTemplateId() {
        return templateId;
    }

    /**
     * Maps each character index of the editor's text to one color and passes the map to
     * setCharColors. An empty color list, or NONE, leaves the editor untouched.
     */
    public static void applyMultiColorType(TextEditorComponent textEditor, ArrayList<Integer> colors, TextEditorMagicTemplate.MultiColorType multiColorType) {
        if (!colors.isEmpty()) {
            LinkedHashMap<Integer, Integer> map = new LinkedHashMap<>();
            Random r = new Random(System.currentTimeMillis());
            switch (multiColorType) {
                case NONE:
                    return;
                case LEFT_TO_RIGHT:
                    // Shuffles the caller's list in place, then gives each character the color at
                    // index (int)(i / length * size), which produces contiguous runs. For text
                    // length 4 and 2 colors, k is 0, 0.25, 0.5 and 0.75, giving indices 0, 0, 1,
                    // 1. Because k stays below 1, the index stays below size.
                    Collections.shuffle(colors);
                    for (int i = 0; i < textEditor.getText().length(); i++) {
                        float k = (float) i / textEditor.getText().length();
                        map.put(i, colors.get((int) (k * colors.size())));
                    }
                    break;
                case RANDOM:
                    // Picks a color for each character independently, from a generator seeded with
                    // the current time.
                    for (int i = 0; i < textEditor.getText().length(); i++) {
                        map.put(i, colors.get(r.nextInt(colors.size())));
                    }
                    break;
                case POPULARITY:
                    for (int i = 0; i < textEditor.getText().length(); i++) {
                        // Cycles through the list in order; for 3 colors and 5 characters the
                        // indices are 0, 1, 2, 0, 1.
                        map.put(i, colors.get(i % colors.size()));
                    }
                    break;
            }
            textEditor.setCharColors(map);
        }
    }

    public static class MultiColorTypeAdapter<T> extends TypeAdapter<T> {
        private static final String MC_NAME = "mcName";

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            // A null value is written as JSON null; any other value as {"mcName": constant name}.
            if (value == null) {
                out.nullValue();
                return;
            }
            out.beginObject()
                    .name(MC_NAME)
                    .value(((MultiColorType) value).name())
                    .endObject();
        }

        @Override
        public T read(JsonReader in) throws IOException {
            // Stays NONE when mcName is absent or names no known constant.
            MultiColorType mtt = MultiColorType.NONE;
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            } else {
                in.beginObject();
                while (in.hasNext()) {
                    String name = in.nextName();
                    if (MC_NAME.equals(name)) {
                        String className = in.nextString();
                        for (MultiColorType type : MultiColorType.values()) {
                            if (className.equals(type.name())) {
                                mtt = type;
                                break;
                            }
                        }
                    }
                }
            }
            in.endObject();
            return (T) mtt;
        }
    }
}
