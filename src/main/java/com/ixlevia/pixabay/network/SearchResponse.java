package com.ixlevia.pixabay.network;

import java.util.ArrayList;
import java.util.List;

/** A Pixabay search answer: the total count and this page of images. */
public class SearchResponse {
    public int total;
    public int totalHits;
    public List<SearchItem> hits = new ArrayList<>();
}
