/*
 * Holds a content id and title that Gson fills from the JSON keys "id" and "title"; the class only
 * reads them back and has no setters.
 */
package com.ixlevia.photostudio.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ContentInfo {

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("title")
    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

}
