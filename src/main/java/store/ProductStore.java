package store;

import android.content.Context;

import java.util.List;

/**
 * The stored packs and their lock (purchase) state, kept across starts. StudioLib inits it on start.
 */
public interface ProductStore<T> {
    void init(Context context);

    List<T> getAllPacks();

    boolean isPurchased(int packId);

    boolean hasPack(int packId);

    void savePack(T pack);

    void updateLock(String column, boolean isLocked, List<Integer> packIds);
}
