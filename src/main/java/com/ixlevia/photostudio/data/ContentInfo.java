package com.ixlevia.photostudio.data;

import serialization.FieldExposed;
import serialization.SerializedKey;

/**
 * No setters or constructor arguments: id and title stay 0 and null unless filled from the "id"
 * and "title" keys.
 */
public class ContentInfo {

    @FieldExposed
    @SerializedKey("id")
    private int id;

    @FieldExposed
    @SerializedKey("title")
    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

}
