/*
 * Static helpers through which a session persists its operation list and reads a snapshot. Callers
 * must accept a null snapshot from readSnapshot.
 */
package com.ixlevia.photostudio.utils.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixlevia.photostudio.data.Operation;

import java.util.List;

public final class SessionStorage {
    public static void writeOperations(OperationsSession session, @NonNull List<Operation> operations) {
    }

    @Nullable
    public static SessionScope readSnapshot(OperationsSession session) {
        return null;
    }
}
