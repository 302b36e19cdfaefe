package com.ixlevia.photostudio.visual.adapters.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base holder class providing bind, listener, recycle, and position methods.
 * @param <T> data type
 */
public class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The default hooks do nothing, so subclasses override only what they need and a bare holder
     * leaves its view unchanged.
     */
    public void bind(T data) {
    }

    public void bindPayload(T data, Object payload) {
    }

    public void setPosition(int position) {
    }

    public void recycle() {
    }

    public void setClickListener(View.OnClickListener listener) {
    }
}
