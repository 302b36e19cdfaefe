/*
 * Contract for a store of editing operations: save a list, load a Pair from a base path, clear,
 * name the session, and take a snapshot that may be null.
 */
package com.ixlevia.photostudio.utils.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.utils.OperationsManager;

import java.util.List;

public interface OperationsSession {
    void saveOperations(@NonNull List<Operation> operations);
    OperationsManager.Pair loadOperations(@NonNull String basePath);

    void clear();

    String getSessionName();

    @Nullable
    SessionScope getSnapshot();
}
