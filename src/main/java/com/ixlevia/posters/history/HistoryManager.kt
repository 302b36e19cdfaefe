package com.ixlevia.posters.history

import java.io.Serializable

/**
 * Linear undo/redo stack of item pairs. cursor is the index of the last applied pair: -1 means
 * nothing to undo, and items.size - 1 means nothing to redo.
 */
class HistoryManager<Item : BaseHistoryItem> {

    private var listener: HistoryListener<Item>? = null
    private var cursor = -1
    private var anchor = Int.MIN_VALUE
    private val items = mutableListOf<Pair<Item, Item>>()
    private val states = mutableMapOf<String, HistoryState<Item>>()
    private var savedPosition = Int.MIN_VALUE
    private var undoRedoListener: UndoRedoAvailabilityListener? = null

    /**
     * Redo availability is always reported before undo availability.
     */
    private fun notifyAvailabilityChanged() {
        undoRedoListener?.onRedoAvailableChanged(canRedo())
        undoRedoListener?.onUndoAvailableChanged(canUndo())
    }

    fun addItem(item: Item) {
        // A single item is stored as both elements of the pair.
        addPair(Pair(item, item))
    }

    fun addPair(pair: Pair<Item, Item>) {
        synchronized(items) {
            // Drops every pair after the cursor before appending, so a new entry discards the redo
            // branch. Example: with 5 pairs and cursor 2, indices 0..2 are kept, the new pair
            // lands at 3, and cursor becomes 3.
            if (cursor in -1..items.size - 1) {
                // clear future elements
                val kept = items.filterIndexed { index, _ -> index < cursor + 1 }
                items.clear()
                items.addAll(kept)
            }

            items.add(pair)
            cursor++
        }
        notifyAvailabilityChanged()
        listener?.onHistoryChanged()
    }

    fun clear() {
        clearHistory(true)
    }

    /**
     * @param notifyUndoRedoAvailableListener true to notify [UndoRedoAvailabilityListener]
     */
    fun clearHistory(notifyUndoRedoAvailableListener: Boolean) {
        // Saved states and savedPosition are left untouched; only the live stack is reset.
        cursor = -1
        anchor = Int.MIN_VALUE
        synchronized(items) { items.clear() }
        if (notifyUndoRedoAvailableListener) {
            notifyAvailabilityChanged()
        }
    }

    fun clearStates() {
        states.clear()
    }

    fun hasItems(): Boolean = items.isNotEmpty()

    fun canRedo(): Boolean = cursor != items.size - 1

    fun canUndo(): Boolean  = cursor > -1

    fun isListener(callback: HistoryListener<Item>): Boolean = listener == callback

    /**
     * Stores a copy of the list under the key, so later edits to the stack do not alter the
     * snapshot; the pairs themselves are shared.
     */
    fun saveState(uuid: String): List<Pair<Item, Item>> {
        val itemList = mutableListOf<Pair<Item, Item>>()
        synchronized(items) {
            itemList.addAll(items)
            states[uuid] = HistoryState(itemList, cursor, savedPosition)
        }
        return itemList
    }

    fun redo() {
        if (!canRedo()) return

        synchronized(items) {
            // The cursor advances before the read, so the listener receives the pair being
            // reapplied. Listener calls run while the items lock is held.
            val item = items[++cursor]
            listener?.onRedo(item)
            notifyAvailabilityChanged()
        }
    }

    fun restoreState(uuid: String) {
        // An unknown key leaves the history unchanged and sends no notification.
        states[uuid]?.let { state ->
            synchronized(items) {
                items.clear()
                // Copies the saved list instead of adopting it, so the stored state survives
                // further edits to the stack.
                items.addAll(state.getItemList())
                cursor = state.getCursor()
                savedPosition = state.getSavedPosition()
            }
            notifyAvailabilityChanged()
        }
    }

    fun setListener(callback: HistoryListener<Item>?) {
        listener = callback
    }

    /**
     * Can be null. The value of [UndoRedoAvailabilityListener] is notified automatically when registered
     */
    fun setUndoRedoListener(value: UndoRedoAvailabilityListener?) {
        undoRedoListener = value
        notifyAvailabilityChanged()
    }

    class HistoryState<Item> (
        @com.google.gson.annotations.SerializedName(HISTORY_ITEMS) private val itemList: MutableList<Pair<Item, Item>>,
        @com.google.gson.annotations.SerializedName(HISTORY_CURSOR) private val cursor: Int,
        @com.google.gson.annotations.SerializedName(HISTORY_SAVED_POSITION) private val savedPosition: Int
    ): Serializable {

        fun getItemList(): MutableList<Pair<Item, Item>> {
            return itemList
        }

        fun getCursor(): Int {
            return cursor
        }

        fun getSavedPosition(): Int {
            return savedPosition
        }
    }

    fun undo() {
        if (!canUndo()) return

        synchronized(items) {
            // Reads at the cursor and then steps back, so the listener receives the pair being
            // reverted. Listener calls run while the items lock is held.
            val item = items[cursor--]
            listener?.onUndo(item)
            notifyAvailabilityChanged()
        }
    }

    interface HistoryListener<Item: BaseHistoryItem> {

        fun onHistoryChanged()

        fun onUndo(pair: Pair<Item, Item>)

        fun onRedo(pair: Pair<Item, Item>)
    }

    interface ItemChangeListener<Item: BaseHistoryItem>  {

        fun onItemAdded(item: Item)

        fun onItemRemoved(item: Item)

        fun onPairChanged(pair: Pair<Item, Item>)

        fun onPairRemoved(pair: Pair<Item, Item>)
    }

    /**
     * This listener emits states of [HistoryManager.canUndo] and [HistoryManager.canRedo]
     */
    interface UndoRedoAvailabilityListener {

        fun onUndoAvailableChanged(isAvailable: Boolean)

        fun onRedoAvailableChanged(isAvailable: Boolean)
    }

    companion object {
        private const val HISTORY_ITEMS = "item_list"
        private const val HISTORY_CURSOR = "cursor"
        private const val HISTORY_SAVED_POSITION = "saved_position"
    }
}
