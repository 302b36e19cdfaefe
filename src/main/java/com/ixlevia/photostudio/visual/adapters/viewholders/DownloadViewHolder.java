/*
 * Gives each item's download button its adapter position as a tag, so one shared click listener
 * can tell which item was pressed.
 */
package com.ixlevia.photostudio.visual.adapters.viewholders;

import android.view.View;

import com.ixlevia.posters.R;

/**
 * Holder for items with download button
 * @param <T> data type
 */
public class DownloadViewHolder<T> extends BaseViewHolder<T> {
    public View downloadButton;

    public DownloadViewHolder(View itemView) {
        super(itemView);
        downloadButton = itemView.findViewById(R.id.download_full_addon);
    }

    @Override
    public void bind(final T data) {
        // Reset on each bind, since recycled holders change position.
        downloadButton.setTag(getAdapterPosition());
    }

    @Override
    public void setClickListener(View.OnClickListener listener) {
        downloadButton.setOnClickListener(listener);
    }
}
