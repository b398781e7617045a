package com.seldara.android.internal;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Map;

/**
 * Destination for SDK telemetry. Every method may be called from any thread.
 */
public interface SeldaRaTelemetrySink {

    /** Coarse event level. */
    enum Level { INFO, ERROR }

    /**
     * Records one event with its attributes.
     */
    @AnyThread
    void send(@NonNull String name, @NonNull Level level, @NonNull Map<String, Object> attributes);

    /**
     * Returns and clears per-kind counts of discarded entries. Empty by default.
     */
    @AnyThread
    @NonNull
    default Map<String, Integer> drainDiscarded() {
        // The empty default is immutable, so callers must not write into the result. A sink that
        // drops entries overrides this to report the counts.
        return Collections.emptyMap();
    }

    /**
     * Stops forwarding.
     */
    @AnyThread
    void shutdown();
}
