/*
 * A Gson type adapter that writes an enum as a one-field JSON object, {fieldName: constantName},
 * and reads it back by comparing that field's string with each constant's name(). A JSON null, an
 * object without the field or a name matching no constant all read as defaultValue, and writing a
 * null value emits JSON null.
 */
package com.ixlevia.photostudio.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.EnumSet;

public class GenericEnumAdapter<T extends Enum<T>> extends TypeAdapter<T> {
    private Class<T> enumClass;
    private String fieldName;
    private T defaultValue;

    public GenericEnumAdapter(Class<T> enumClass, String fieldName, T defaultValue) {
        this.enumClass = enumClass;
        this.fieldName = fieldName;
        this.defaultValue = defaultValue;
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.beginObject().name(fieldName).value(value.name()).endObject();
        }
    }

    @Override
    public T read(JsonReader in) throws IOException {
        // Starting from the default lets each path that finds no match return it.
        T result = defaultValue;

        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
        } else {
            in.beginObject();
            while (in.hasNext()) {
                if (fieldName.equals(in.nextName())) {
                    String constantName = in.nextString();
                    // Matching is exact and case-sensitive; if the field appears more than once,
                    // the last matching value wins.
                    for (T constant : EnumSet.allOf(enumClass)) {
                        if (constantName.equals(constant.name())) {
                            result = constant;
                            break;
                        }
                    }
                }
            }
            in.endObject();
        }

        return result;
    }
}
