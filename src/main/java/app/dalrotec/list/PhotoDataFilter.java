/*
 * Predicate over ListItem that passes an item only when ItemListAdapter.isNotHeader returns true
 * for it.
 */
package app.dalrotec.list;

import com.ixlevia.photostudio.data.ListItem;

import java.util.function.Predicate;

public final class PhotoDataFilter implements Predicate<ListItem> {
    @Override
    public final boolean test(ListItem item) {
        return ItemListAdapter.isNotHeader(item);
    }
}
