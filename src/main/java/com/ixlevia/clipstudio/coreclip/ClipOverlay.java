/*
 * Holds a list of overlay items for a clip plus a selected index, draws the visible text items
 * onto a canvas, and travels through a Parcel. Writing and reading keep one fixed order: text
 * items, then image items, then the selected index.
 */
package com.ixlevia.clipstudio.coreclip;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevia.clipstudio.coreclip.models.OverlayImageItem;
import com.ixlevia.clipstudio.coreclip.models.OverlayItem;
import com.ixlevia.clipstudio.coreclip.models.OverlayTextItem;
import com.ixlevia.clipstudio.coreclip.models.OverlayType;

import java.util.ArrayList;
import java.util.List;

import y5.c;

public class ClipOverlay implements Parcelable {
    private List<OverlayItem> overlayItems;
    private int selectedIndex;

    public ClipOverlay() {
        selectedIndex = 0;
        overlayItems = new ArrayList<>();
    }

    public void draw(int currentTime, Rect bounds, Canvas canvas) {
        // Passes -1 as excludeId, so only an item whose id is -1 would be skipped.
        drawTextItems(currentTime, bounds, canvas, -1);
    }

    /**
     * Draws in list order, skipping items not visible at currentTime, items that are not
     * OverlayTextItem, and the item whose id equals excludeId; image items are never drawn here.
     */
    public void drawTextItems(int currentTime, Rect bounds, Canvas canvas, int excludeId) {
        for (OverlayItem overlayItem : overlayItems) {
            if (overlayItem.isVisible(currentTime) && overlayItem instanceof OverlayTextItem) {
                if (overlayItem.getId() != excludeId) {
                    ((OverlayTextItem) overlayItem).draw(currentTime, bounds, canvas);
                }
            }
        }
    }

    protected ClipOverlay(Parcel parcel) {
        // These reads must follow the order writeToParcel writes; swapping them would rebuild
        // items with the wrong creator.
        List<OverlayTextItem> textItems = parcel.createTypedArrayList(OverlayTextItem.CREATOR);
        List<OverlayImageItem> imageItems = parcel.createTypedArrayList(OverlayImageItem.CREATOR);

        overlayItems = new ArrayList<>(c.n(new List[]{textItems})
                .f(list -> c.i(list))
                .o()
                .toList());

        // Image items go after the entries built from the text list.
        overlayItems.addAll(imageItems);

        selectedIndex = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The first list is built with a predicate on type TEXT and the second with one on IMAGE,
        // matching the read order.
        dest.writeTypedList(c.i(overlayItems)
                .d(item -> item.getType() == OverlayType.TEXT)
                .toList());
        dest.writeTypedList(c.i(overlayItems)
                .d(item -> item.getType() == OverlayType.IMAGE)
                .toList());
        dest.writeInt(selectedIndex);
    }

    public static final Creator<ClipOverlay> CREATOR = new Creator<ClipOverlay>() {
        @Override
        public ClipOverlay createFromParcel(Parcel in) {
            return new ClipOverlay(in);
        }

        @Override
        public ClipOverlay[] newArray(int size) {
            return new ClipOverlay[size];
        }
    };
}
