package com.seldara.android.internal.data;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks canonical reward signatures that have already been used, to block replay.
 */
public final class ReplayGuard {

    /**
     * Every read and write holds this lock, so add, contains and clear never interleave.
     */
    private final Object lock = new Object();
    /**
     * Grows until clear(). After clear(), every signature counts as a first use again.
     */
    private final Set<String> used = new HashSet<>();

    /** Returns {@code true} only the first time this canonical string is observed. */
    @AnyThread
    public boolean firstUse(@NonNull String canonicalSignature) {
        synchronized (lock) {
            // add() checks and marks in one step. Calling isUsed() and then firstUse() separately
            // would let two threads both see "unused".
            return used.add(canonicalSignature);
        }
    }

    @AnyThread
    public boolean isUsed(@NonNull String canonicalSignature) {
        synchronized (lock) {
            return used.contains(canonicalSignature);
        }
    }

    @AnyThread
    public void clear() {
        synchronized (lock) {
            used.clear();
        }
    }
}
