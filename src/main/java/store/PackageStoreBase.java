package store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixlevia.photostudio.data.ContentItem;

import java.util.List;
import java.util.Vector;

/**
 * A ProductStore kept in a SQLite database that the subclass opens in initialize and reads and
 * writes through the hooks below.
 */
public abstract class PackageStoreBase<T extends ContentItem> implements ProductStore<T> {
    protected SQLiteDatabase mDb;

    public abstract void initialize(Context context);

    public abstract boolean updateColumn(String column, Object withValue, List<Integer> forIds);

    public abstract Vector<T> getAll();

    public abstract boolean isLocked(int id);

    public abstract void addPackage(T pack);

    protected abstract Cursor queryById(int id);

    public abstract void refreshState(T pack);

    public boolean containsPackage(int packId) {
        Cursor cursor = queryById(packId);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    @Override
    public void init(Context context) {
        initialize(context);
    }

    @Override
    public Vector<T> getAllPacks() {
        return getAll();
    }

    @Override
    public boolean hasPack(int packId) {
        return containsPackage(packId);
    }

    @Override
    public void savePack(T pack) {
        addPackage(pack);
    }

    @Override
    public boolean isPurchased(int packId) {
        return !isLocked(packId);
    }

    /**
     * The lock column is written per pack by addPackage, so each stored pack of the list is saved
     * again with its new state.
     */
    @Override
    public void updateLock(String column, boolean locked, List<Integer> packIds) {
        for (T pack : getAll()) {
            if (packIds.contains(pack.getPackId())) {
                pack.setLocked(locked);
                addPackage(pack);
            }
        }
    }
}
