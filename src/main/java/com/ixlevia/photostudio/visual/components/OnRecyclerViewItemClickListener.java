package com.ixlevia.photostudio.visual.components;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told about a click on an item of a list; true means the click was handled.
 */
public interface OnRecyclerViewItemClickListener {
    boolean onRecyclerViewItemClick(RecyclerView.Adapter<?> adapter, View view, int position, long id);
}
