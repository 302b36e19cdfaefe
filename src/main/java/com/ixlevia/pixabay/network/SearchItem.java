package com.ixlevia.pixabay.network;

/** One image ("hit") of a Pixabay search answer, with the fields the gallery shows. */
public class SearchItem {
    public int id;
    public String previewURL = "";
    public String largeImageURL = "";
}
