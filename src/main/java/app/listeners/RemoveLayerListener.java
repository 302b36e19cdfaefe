package app.listeners;

/**
 * Asked to remove the selected layer, recording the removal in the history or not.
 */
public interface RemoveLayerListener {
    void onRemoveLayer(boolean recordToHistory);
}
