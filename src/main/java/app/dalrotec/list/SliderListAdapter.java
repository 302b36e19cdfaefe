/*
 * Edits a list of gradient color stops, one row per ColorPosition. Each row has a color swatch, a
 * slider for its threshold and buttons to move, remove or confirm the stop. The adapter changes
 * the caller's list in place and keeps selectedIndex on the current row across adds, removes and
 * moves. With autoBalance on, adding or removing a stop spaces all thresholds evenly from 0 to 1.
 * Every edit notifies RecyclerView of the affected rows and then sends an operation code to each
 * registered ChangeListener; a slider drag sends codes when it starts and stops and a change for
 * each new value.
 */
package app.dalrotec.list;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.GradientColorPreview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.context.StudioLib;
import app.listeners.ScrollBarTrackingListener;
import app.listeners.ScrollBarValueListener;
import com.ixlevia.posters.R;
import gradient.ColorPosition;

public class SliderListAdapter extends RecyclerView.Adapter<SliderListAdapter.SliderViewHolder>
        implements View.OnClickListener, ScrollBarTrackingListener {
    /**
     * Slider span. Progress runs from -50 to 50 for thresholds 0 to 1, mapped one way in
     * onBindViewHolder and back in convertProgress.
     */
    private final int maxProgress = 100;
    /**
     * This is the caller's list itself, not a copy, so every edit here also changes it.
     */
    private ArrayList<ColorPosition> items;
    private int selectedIndex;
    private boolean autoBalance = true;
    /**
     * Built once by createCheckerDrawable and then shared by every swatch whose color is 0.
     */
    private BitmapDrawable checkerDrawable;
    /**
     * Null entries, including a null listener passed to the constructor, are skipped at dispatch.
     */
    private List<ChangeListener> listeners = new ArrayList<>();

    /**
     * Operation codes: 0 - changed, 1 - added, 2 - moved back, 3 - moved forward,
     * 4 - tracking started, 5 - tracking stopped.
     */
    public interface ChangeListener {
        void onFinished();
        void onChanged(int operation, int index);
    }

    public SliderListAdapter(ChangeListener listener, ArrayList<ColorPosition> positions) {
        listeners.add(listener);
        this.items = positions;
    }

    public static class SliderViewHolder extends RecyclerView.ViewHolder {
        public ImageView confirmButton;
        public ImageView increaseButton;
        public ImageView decreaseButton;
        public ImageView removeButton;
        public GradientColorPreview preview;
        public CustomScrollBar scrollBar;
        public TextInputEditText valueEdit;

        public SliderViewHolder(View itemView) {
            super(itemView);
            increaseButton = itemView.findViewById(R.id.increaseButton);
            decreaseButton = itemView.findViewById(R.id.decreaseButton);
            removeButton = itemView.findViewById(R.id.removeButton);
            confirmButton = itemView.findViewById(R.id.confirmButton);
            preview = itemView.findViewById(R.id.colorPreview);
            scrollBar = itemView.findViewById(R.id.scrollBar);
            valueEdit = itemView.findViewById(R.id.valueEdit);
        }
    }

    private void addItem(ColorPosition position) {
        // The old selected row and the old last row are rebound first. The selected row loses its
        // selection mark, and the last row gets an enabled increase button because it is no longer
        // last.
        if (items.size() > 0) {
            notifyItemChanged(selectedIndex);
            notifyItemChanged(items.size() - 1);
        }
        items.add(position);
        // The newly added stop becomes the selected one.
        selectedIndex = items.size() - 1;
        notifyItemInserted(selectedIndex);
        if (autoBalance) {
            rebalanceOpacities();
            // Any threshold may have moved, so every row is rebound.
            notifyItemRangeChanged(0, items.size());
        }
        notifyChange(1);
    }

    private void rebalanceOpacities() {
        // Thresholds are spaced evenly: the first is 0, the last is 1 and inner row i gets
        // i/(n-1). With 4 stops this gives 0, 1/3, 2/3 and 1. A list with fewer than 2 stops is
        // left unchanged.
        int allCount = items.size();

        if (allCount < 2) {
            return;
        }
        items.get(0).setThreshold(0f);
        items.get(allCount - 1).setThreshold(1f);
        if (allCount == 2) {
            return;
        }
        float index = 1f / (allCount - 1);
        for (int i = 1; i < allCount - 1; i++) {
            items.get(i).setThreshold(i * index);
        }
    }

    private BitmapDrawable createCheckerDrawable() {
        int maxCells = 5;

        if (checkerDrawable != null) {
            return checkerDrawable;
        }
        // The dimension is divided by 5 with integer division, so the bitmap side is cellSize*5
        // and can be up to 4 px smaller than the dimension.
        int cellSize = (StudioLib.getAppContext().getResources().getDimensionPixelSize(R.dimen.checkerboardSize)) / maxCells;
        int bmpSize = cellSize * maxCells;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect square = new Rect(0, 0, cellSize, cellSize);
        Bitmap bitmap = Bitmap.createBitmap(bmpSize, bmpSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // count runs across the whole grid. Because each row has an odd number of cells, each row
        // starts with the opposite color to the row above: row 0 starts white at count 0 and row 1
        // starts black at count 5.
        int count = 0;
        for (int i = 0; i < maxCells; i++) {
            for (int j = 0; j < maxCells; j++) {
                if(count % 2 == 0) {
                    paint.setColor(Color.WHITE);
                } else {
                    paint.setColor(Color.BLACK);
                }
                canvas.drawRect(square, paint);
                square.offset(cellSize, 0);
                count++;
            }
            // Moves the square back to the left edge and down one row.
            square.offset(-bmpSize, cellSize);
        }
        checkerDrawable = new BitmapDrawable(StudioLib.getAppContext().getResources(), bitmap);
        return checkerDrawable;
    }

    @NonNull
    @Override
    public SliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SliderViewHolder(
                LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.gradientColorItem, parent, false));
    }

    @Override
    public void onBindViewHolder(SliderListAdapter.SliderViewHolder holder, final int position) {
        ColorPosition item = items.get(position);

        holder.scrollBar.setDrawProgress(false);
        holder.scrollBar.setCustomValue(true);
        holder.increaseButton.setOnClickListener(this);
        holder.decreaseButton.setOnClickListener(this);
        holder.removeButton.setOnClickListener(this);
        holder.confirmButton.setOnClickListener(this);
        holder.preview.setOnClickListener(this);
        holder.scrollBar.setCustomScrollBarListener(this);
        holder.scrollBar.setTouchMode(CustomScrollBar.TouchMode.SLIDER);
        // A color of 0 is shown as the checkerboard instead of a flat background.
        if (item.getColor() == 0) {
            holder.preview.setBackground(createCheckerDrawable());
        } else {
            holder.preview.setBackgroundColor(item.getColor());
        }
        holder.preview.selected = position == selectedIndex;
        // Increase is disabled on the last row and decrease on the first, so moves started from
        // the buttons stay in range.
        holder.increaseButton.setEnabled(position < items.size() - 1);
        holder.decreaseButton.setEnabled(position > 0);
        // Every control carries its row position, which onClick and the slider callbacks read to
        // find the stop. The tags only refresh on bind, which is why each edit rebinds the rows it
        // shifts.
        holder.increaseButton.setTag(position);
        holder.decreaseButton.setTag(position);
        holder.removeButton.setTag(position);
        holder.confirmButton.setTag(position);
        holder.preview.setTag(position);
        holder.scrollBar.setTag(position);
        // Maps a threshold of 0 to 1 onto progress -50 to 50. A threshold of 0.75 gives 25, and
        // convertProgress(25) returns 0.75. The cast truncates toward zero.
        int initialProgress = (int) (item.getThreshold() * 100 - 50);
        holder.scrollBar.setProgressValue(initialProgress);
        holder.scrollBar.setOnProgressChangeListener(new ScrollBarValueListener() {
            // Starts at the bound value, so the value just set is not reported back. Later
            // callbacks with unchanged progress are also dropped.
            int lastProgress = initialProgress;

            @Override
            public void onValueChanged(CustomScrollBar scrollBar) {
                if (lastProgress == scrollBar.getProgress()) {
                    return;
                }
                else {
                    lastProgress = scrollBar.getProgress();
                }
                float opacity = convertProgress(scrollBar.getProgress());
                int index = (int) scrollBar.getTag();
                // Only the threshold is written, with no rebind, because the row already shows the
                // slider's position.
                items.get(index).setThreshold(opacity);
                notifyChange(0);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View view) {
        final int index = (int) view.getTag();
        if (view.getId() == R.id.removeButton) {
            // selectedIndex is adjusted before removal so it still points at the same stop or at a
            // neighbour. With stops 0 to 3 and 2 selected: removing 2 selects 1, removing 0 shifts
            // the selection to 1 (the same stop), and removing 3 leaves 2.
            if (index == selectedIndex) {
                if (index > 0) {
                    selectedIndex = index - 1;
                } else {
                    selectedIndex = 0;
                }
            } else {
                if (items.size() > 1) {
                    if (index < selectedIndex) {
                        selectedIndex--;
                    }
                } else {
                    selectedIndex = 0;
                }
            }
            removeItem(index);
        } else if (view.getId()  == R.id.confirmButton) {
            selectItem(index);
            dispatchFinished();
        } else if (view.getId()  == R.id.increaseButton) {
            // swapItems keeps thresholds at their slots, so only the colors trade places. The
            // selection then follows the moved stop.
            swapItems(index, index + 1);
            selectItem(index + 1);
            dispatchChange(3, index + 1);
        } else if (view.getId()  == R.id.decreaseButton) {
            swapItems(index, index - 1);
            selectItem(index - 1);
            dispatchChange(2, index - 1);
        } else if (view.getId()  == R.id.colorPreview) {
            selectItem(index);
        }
    }

    private void removeItem(final int index) {
        // An index at or past the end is ignored.
        if(items.size() <= index) {
            return;
        }
        items.remove(index);
        notifyItemRemoved(index);

        if (autoBalance) {
            rebalanceOpacities();
            notifyItemRangeChanged(0, items.size());
        } else {
            // Without auto-balance only the rows from index on have shifted. They and the row
            // above, whose selection and end state may change, are rebound to refresh them.
            int start = index > 0 ? index - 1 : 0;
            if (items.size() > start) {
                notifyItemRangeChanged(start, items.size() - start);
            }
        }
        notifyChange(0);
    }

    private void selectItem(int index) {
        // Both the old row and the new row are rebound so only one shows the selection. Selecting
        // the current row does nothing.
        if (index != selectedIndex) {
            notifyItemChanged(selectedIndex);
            selectedIndex = index;
            notifyItemChanged(selectedIndex);
        }
    }

    /**
     * Thresholds belong to slots: after swapping the objects, each slot gets its old threshold
     * back. For example, A at 0.2 and B at 0.6 become B at 0.2 and A at 0.6. An out-of-range b is
     * ignored.
     */
    private void swapItems(int a, int b) {
        if (b < 0 || b >= items.size()) {
            return;
        }
        float threshold_a = items.get(a).getThreshold();
        float threshold_b = items.get(b).getThreshold();

        Collections.swap(items, a, b);
        items.get(a).setThreshold(threshold_a);
        items.get(b).setThreshold(threshold_b);
        notifyItemChanged(a);
        notifyItemChanged(b);
        notifyChange(0);
    }

    private float convertProgress(int progress) {
        // Half of maxProgress in integer division is 50, so progress -50 gives 0, 0 gives 0.5 and
        // 50 gives 1.
        return (progress + (maxProgress / 2)) / (float)maxProgress;
    }

    private void notifyChange(int operation) {
        // An index of -1 marks a change that is not tied to a single row.
        dispatchChange(operation, -1);
    }

    public void addNewItem(int color) {
        // The new stop starts at threshold 0.5. With autoBalance on, addItem respaces it right
        // away.
        ColorPosition position = new ColorPosition(0.5f, color);
        addItem(position);
    }

    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void rebalanceAndRefresh() {
        // Respaces the stops whether autoBalance is on or not.
        rebalanceOpacities();
        notifyItemRangeChanged(0, items.size());
        notifyChange(0);
    }

    private void dispatchChange(int operation, int index) {
        for (ChangeListener listener : listeners) {
            if (listener != null) {
                listener.onChanged(operation, index);
            }
        }
    }

    private void dispatchFinished() {
        for (ChangeListener listener : listeners) {
            if (listener != null){
                listener.onFinished();
            }
        }
    }

    public void setAutoBalance(boolean balance) {
        autoBalance = balance;
    }


    public ColorPosition[] getItemsArray() {
        // A new array that holds the same ColorPosition objects, so changing one of its elements
        // changes the adapter's stop.
        return items.toArray(new ColorPosition[items.size()]);
    }

    public void setSelectedParam(int value) {
        // Requires a non-empty list, because selectedIndex is looked up directly and get throws
        // IndexOutOfBoundsException on an empty one.
        items.get(selectedIndex).setColor(value);
        notifyItemChanged(selectedIndex);
        notifyChange(0);
    }

    public int getSelectedValue() {
        return items.get(selectedIndex).getColor();
    }


    @Override
    public void onStartTrackingTouch(CustomScrollBar customScrollBar) {
        notifyChange(4);
    }

    @Override
    public void onStopTrackingTouch(CustomScrollBar customScrollBar) {
        // The final slider value is stored again and the dragged row becomes selected. Then change
        // code 0 and the tracking-stopped code 5 are sent, in that order.
        int index = (int) customScrollBar.getTag();
        float threshold = convertProgress(customScrollBar.getProgress());

        items.get(index).setThreshold(threshold);
        if(index != selectedIndex) {
            notifyItemChanged(selectedIndex);
            selectedIndex = index;
            notifyItemChanged(index);
        }
        notifyChange(0);
        notifyChange(5);
    }

}
