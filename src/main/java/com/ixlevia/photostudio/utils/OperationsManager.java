/*
 * Keeps an undo/redo history of editing operations, each paired with the path of a bitmap snapshot
 * written into the session directory as PNG (".pspng") or JPEG (".ps"). Adding an operation first
 * discards any redo entries, deleting their files and handing the dropped operations to the
 * session cache. The new snapshot is then saved and the pair inserted so that operations without
 * text stay ahead of the first text entry. currentIndex marks the current history position and the
 * modified flag records changes since the last reset. A second vector, operationsCopy, is edited
 * by position, moving text entries in front of the first type 39 entry, while several query
 * methods return fixed defaults that subclasses can override.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.cookies.Copyable;
import com.ixlevia.photostudio.utils.session.AssetOperationsSession;
import com.ixlevia.photostudio.utils.session.OperationsSession;

import java.util.Objects;

import logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public abstract class OperationsManager {
    /**
     * Index of the current entry in operations, -1 when empty; every entry after it counts as
     * redoable in canRedo.
     */
    private int currentIndex = -1;
    private boolean modified;
    private boolean copyModified;

    @Nullable
    private OperationsSession sessionCache = new AssetOperationsSession();
    private final Vector<Pair> operations = new Vector<>();
    private final Vector<Pair> operationsCopy = new Vector<>();
    private final Vector<Operation> operationList = new Vector<>();

    private final Vector<Pair> pendingPairs = new Vector<>();

    protected OperationsManager() {
    }

    /**
     * Immutable link between an operation and its snapshot path; equality and hash combine both
     * fields and tolerate nulls.
     */
    public static class Pair implements Serializable, Copyable {
        private static final long serialVersionUID = -8927807686564166600L;

        private final Operation operation;
        private final String filePath;

        Pair(Operation op, String f) {
            operation = op;
            filePath = f;
        }

        static String getFilePath(Pair p) {
            return p.filePath;
        }

        static Operation operationOf(Pair p) {
            return p.operation;
        }

        public static Pair create(Operation op, String f) {
            return new Pair(op, f);
        }

        @Override
        public Copyable copy() {
            // Deep-copies the operation but keeps the same path, so both pairs refer to one file
            // on disk.
            return new Pair(operation.copy(), filePath);
        }

        public Operation getOperation() {
            return operation;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Pair pair = (Pair) o;
            return Objects.equals(operation, pair.operation) && Objects.equals(filePath, pair.filePath);
        }

        @Override
        public int hashCode() {
            int result = operation != null ? operation.hashCode() : 0;
            result = 31 * result + (filePath != null ? filePath.hashCode() : 0);
            return result;
        }
    }

    /**
     * Ignores null names, missing files and any exception, so file cleanup never interrupts a
     * history change.
     */
    private void deleteFile(String fileName) {
        if (fileName != null) {
            try {
                File f = new File(fileName);
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Must run before the vector is truncated, while the paths of the doomed entries are still
     * readable.
     */
    private void deleteFilesFrom(int position) {
        for (int i = position; i < operations.size(); i++) {
            deleteFile(Pair.getFilePath(operations.elementAt(i)));
        }
    }

    /**
     * Lets the format stick: once the newest snapshot is PNG, later unforced snapshots are PNG
     * too.
     */
    private boolean isLastPspng() {
        try {
            if (!operations.isEmpty()) {
                return isPspngPair(operations.lastElement());
            }
        } catch (Exception ignore) {
        }

        return false;
    }

    private boolean isPspngPair(Pair p) {
        try {
            if (p != null && Pair.getFilePath(p) != null && Pair.getFilePath(p).endsWith("pspng")) {
                return true;
            }
        } catch (Exception ignore) {
        }

        return false;
    }

    public void addOperation(final Operation operation, Bitmap bitmap) {
        addOperationAndNotify(operation, bitmap, false);
    }

    public void addOperationAndNotify(final Operation operation, Bitmap bitmap, boolean forcePNG) {
        addOperationWithOptions(operation, bitmap, forcePNG, true);
    }

    public void addOperationWithOptions(final Operation operation, Bitmap bitmap, boolean forcePNG, boolean notifySessionCache) {
        discardRedoHistory();

        // The condition reduces to forcePNG or isLastPspng(); e.g. forcePNG false with the last
        // file "123.pspng" still writes PNG.
        String filePath = saveBitmap(bitmap, !forcePNG && isLastPspng() || forcePNG);

        if (operation.hasText() || operation.getType() == 39) {
            operations.addElement(Pair.create(operation, filePath));
        } else {
            // Other operations are inserted before the first text operation
            int position = 0;
            // Counts the leading run of non-text entries; for [A, B, T1, C] the position is 2, so
            // the new entry lands before T1, and C after T1 is not counted.
            for (Pair p1 : operations) {
                if (!(Pair.operationOf(p1).hasText())) {
                    position++;
                } else {
                    break;
                }
            }
            operations.add(position, Pair.create(operation, filePath));
        }
        // Incremented whatever the insertion position, since discardRedoHistory has already
        // dropped all entries after the current one.
        currentIndex++;

        if (notifySessionCache && sessionCache != null) {
            sessionCache.clear();
        }
        modified = true;
    }

    /**
     * Replaces the whole history with one base entry of type Integer.MAX_VALUE holding the given
     * bitmap, then clears modified because this baseline is not a user change.
     */
    public void resetOperations(Bitmap bitmap, boolean forcePNG) {
        synchronized (operations) {
            clearOperations();
            addOperationAndNotify(new Operation(Integer.MAX_VALUE), bitmap, forcePNG);
            modified = false;
        }
    }

    public void clearOperations() {
        operations.clear();
        currentIndex = -1;
        modified = true;
    }

    public void clearOperationsCopy() {
        copyModified = false;
        operationList.clear();
    }

    /**
     * Example: currentIndex 1 with four entries collects entries 2 and 3, passes them to the
     * session cache, deletes their files and shrinks the vector to two; returns whether anything
     * was dropped.
     */
    public boolean discardRedoHistory() {
        if (canRedo()) {
            List<Operation> removed = new ArrayList<>();
            for (int i = currentIndex + 1; i < operations.size(); i++) {
                removed.add(Pair.operationOf(operations.get(i)));
            }
            if (sessionCache != null) {
                sessionCache.saveOperations(removed);
            }
            deleteFilesFrom(currentIndex + 1);
            operations.setSize(currentIndex + 1);
            modified = true;

            return true;
        }

        return false;
    }

    /**
     * Names the file by the current time in milliseconds and returns its absolute path, or null
     * for a null bitmap, a missing session or a logged failure; PNG ignores the quality value 85.
     */
    public String saveBitmap(Bitmap bitmap, boolean forcePNG) {
        if (bitmap == null || sessionCache == null) {
            return null;
        }
        File f = null;
        FileOutputStream out = null;
        try {
            // PNG is written with the ".pspng" extension, JPEG with ".ps"
            String fileName = System.currentTimeMillis() + (forcePNG ? ".pspng" : ".ps");
            f = new File(sessionCache.getSessionName(), fileName);
            f.getAbsolutePath();

            out = new FileOutputStream(f);
            Bitmap.CompressFormat format = forcePNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            bitmap.compress(format, 85, out);
            return f.getAbsolutePath();
        } catch (Exception e) {
            Exception ex = new Exception("OperationsManager saveBitmap error #1554: ", e);
            Logger.error(ex, "file_path %s, b_is_recycled %s", f != null ? f.getAbsolutePath() : "null", bitmap.isRecycled());
        } finally {
            // Runs on success and failure alike, so the stream is closed either way.
            FileIOTools.close(out);
        }
        return null;
    }

    public Operation getOperationCopyAt(int position) {
        // Position 0 is rejected, so the first entry is never returned here.
        if (position > 0 && position < operationsCopy.size()) {
            return Pair.operationOf(operationsCopy.get(position));
        }
        return null;
    }

    /**
     * Shallow copy: a new vector holding the same Pair objects, so later changes to the history do
     * not affect it.
     */
    public Vector<Pair> copyOperations() {
        return new Vector<>(operations);
    }

    public void updateOperationAt(int position, Operation newOperation, Bitmap bitmap) {
        // Position 0 is rejected, so the first entry cannot be replaced; out-of-range positions
        // are only logged.
        if (position > 0 && position < operations.size()) {
            // The new snapshot keeps the format of the entry it replaces.
            String filePath = saveBitmap(bitmap, isPspngPair(operations.get(position)));
            operations.set(position, Pair.create(newOperation, filePath));
            modified = true;
        } else {
            Logger.error(new ArrayIndexOutOfBoundsException("updateOperationAt"), "position %s, operations size %s", position, operations.size());
        }
    }

    public void updateOperationCopyAt(int position, Operation newOperation, Bitmap bitmap, boolean forcePNG) {
        if (position > 0 && position < operationsCopy.size()) {
            // Keeps PNG when forced or when the replaced entry was PNG.
            String filePath = saveBitmap(bitmap, !forcePNG && isPspngPair(operationsCopy.get(position)) || forcePNG);
            operationsCopy.set(position, Pair.create(newOperation, filePath));
            if (newOperation.hasText()) {
                // Text operations are moved in front of the first operation of type 39
                int destPosition = 0;
                // Counts entries before the first type 39 entry, including the updated one if it
                // lies before it; e.g. [base, X, T, E39, Y] updating Y at 4 gives 3, so Y moves
                // before E39.
                for (Pair p : operationsCopy) {
                    if (Pair.operationOf(p).getType() != 39) {
                        destPosition++;
                    } else {
                        break;
                    }
                }
                if (position != destPosition) {
                    // Compensates for the shift caused by removing the entry first; updating T at
                    // 2 in the example gives 3, reduced to 2, so T stays put.
                    if (destPosition >= position) {
                        destPosition--;
                    }
                    operationsCopy.add(destPosition, operationsCopy.remove(position));
                }
            }
        } else {
            Logger.error(new ArrayIndexOutOfBoundsException("updateOperationsCopyAt"), "position %s, operations size %s, operationsCopy size %s", position, operations.size(), operationsCopy.size());
        }
    }

    /**
     * Default selects nothing.
     */
    public List<Integer> getSelectedIndices(@NonNull List<Operation> removed) {
        return new ArrayList<>();
    }

    public void onOperationsSaved(List<Operation> sortedSelected, String title) {
    }

    /**
     * Default returns no ids.
     */
    public int[] getOperationIds(@NonNull List<Operation> removed) {
        return new int[0];
    }

    /**
     * Returns the live vector, so a caller's changes show up in isOperationsCopyEmpty.
     */
    public Vector<Operation> getOperationList() {
        return operationList;
    }

    /**
     * Default reports no dependencies.
     */
    public Map<Integer, Set<Integer>> getDependencies(List<Operation> sorted) {
        return new HashMap<>();
    }

    /**
     * Default refuses to apply any operations.
     */
    public boolean canApplyOperations(List<Operation> operations) {
        return false;
    }

    public boolean isOperationsCopyEmpty() {
        return operationList.isEmpty();
    }

    /**
     * True only when entries exist after currentIndex, i.e. something was undone and not yet
     * overwritten.
     */
    public boolean canRedo() {
        return !operations.isEmpty() && currentIndex < operations.size() - 1;
    }

    /**
     * Default refuses to restore any operations.
     */
    public boolean canRestoreOperations(List<Operation> removed) {
        return false;
    }
}
