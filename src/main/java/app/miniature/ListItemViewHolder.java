package app.miniature;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base holder whose bind, payload-bind and unbind hooks do nothing unless a subclass overrides
 * them.
 */
public class ListItemViewHolder<T> extends RecyclerView.ViewHolder {
    public ListItemViewHolder(View itemView) {
        super(itemView);
    }
    public void bind(T item) {
        // To be overridden by subclasses
    }
    public void bindWithPayload(T item, Object payload) {
        // To be overridden by subclasses
    }
    public void unbind() {
        // To be overridden by subclasses
    }
}
