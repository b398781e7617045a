package com.seldara.android.internal;

import androidx.annotation.MainThread;

import java.io.Closeable;

public interface Integration extends Closeable {
    /**
     * Called on integration shutdown to release any used resources
     */
    @Override
    @MainThread
    void close();

}
