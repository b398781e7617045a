package com.seldara.android.internal;

import androidx.annotation.NonNull;

/**
 * An implementation of generic singleton reference.
 *
 * @param <T> Type that holds the data
 * @param <K> Type of the argument that will be passed as an argument when calling {@link Creator#onCreate(K)}
 */
public final class SingletonReference<T, K> {
    private final Creator<T, K> mCreator;

    /**
     * volatile makes the double-checked read safe: another thread sees either null or a fully
     * constructed value.
     */
    private volatile T mValue;

    /**
     * Constructs a new reference to a generic object.
     *
     * @param creator Instance of creator.
     */
    public SingletonReference(@NonNull Creator<T, K> creator) {
        mCreator = creator;
    }

    /**
     * onCreate runs at most once while it returns non-null. A null result makes the next call try
     * again.
     */
    public T get(K k) {
        if(mValue == null) {
            synchronized (this) {
                if(mValue == null) {
                    mValue = mCreator.onCreate(k);
                }
            }
        }

        return mValue;
    }

    public interface Creator<T, K> {
        T onCreate(K k);
    }
}
