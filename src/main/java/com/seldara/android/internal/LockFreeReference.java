package com.seldara.android.internal;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An implementation of generic lock free singleton reference.
 *
 * @param <T> Type that holds the data
 * @param <K> Type of the argument that will be passed as an argument when calling {@link Creator#onCreate(K)}
 */
public final class LockFreeReference<T, K> {
    private final AtomicReference<T> mAtomicReference = new AtomicReference<>(null);

    private final Creator<T, K> mCreator;

    /**
     * Constructs a new lock-free reference to a generic object.
     *
     * @param creator Instance of creator.
     */
    public LockFreeReference(@NonNull Creator<T, K> creator) {
        mCreator = creator;
    }

    /**
     * When threads race, onCreate may run more than once. Only the first value stored wins and the
     * others are dropped, so creation must tolerate being discarded.
     */
    public T get(K arg) {
        T value = mAtomicReference.get();

        if (value == null) {
            // A null result is stored as "nothing", so the next call tries to create again.
            value = mCreator.onCreate(arg);

            if (!mAtomicReference.compareAndSet(null, value)) {
                // someone else did create a new instance before us
                // so use that instead
                value = mAtomicReference.get();
            }
        }

        return value;
    }

    public interface Creator<T, K> {
        T onCreate(K arg);
    }
}
