/*
 * Shows a list of items as text rows, each using a caller-supplied layout and the TextView found
 * in it by id.
 */
package app.dalrotec.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

public class StringArrayAdapter<T> extends RecyclerView.Adapter<StringArrayAdapter.TextHolder> {
    private Context context;

    private int layoutRes;
    private int textViewId;
    private List<T> items;

    public StringArrayAdapter(Context context, int layoutId, int textViewId, T[] objects) {
        // Arrays.asList wraps the array without copying, so later writes to its entries show up in
        // the list.
        this(context, layoutId, textViewId, Arrays.asList(objects));
    }

    public StringArrayAdapter(Context context, int layoutId, int textViewId, List<T> objects) {
        this.context = context;
        this.layoutRes = layoutId;
        this.textViewId = textViewId;
        this.items = objects;
    }

    @Override
    public void onBindViewHolder(@NonNull TextHolder holder, int position) {
        T item = items.get(position);
        // CharSequence items are set as they are, keeping any styling; all others are shown
        // through toString.
        if (item instanceof CharSequence) {
            holder.textView.setText((CharSequence) item);
        } else {
            holder.textView.setText(item.toString());
        }
    }

    @NonNull
    @Override
    public TextHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent, so each row keeps only its own layout and TextView id.
        View v = View.inflate(context, layoutRes, null);
        return new TextHolder(v, textViewId);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class TextHolder extends RecyclerView.ViewHolder {
        TextView textView;

        TextHolder(View v, int textViewId) {
            super(v);
            this.textView = v.findViewById(textViewId);
        }
    }
}
