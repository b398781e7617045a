/*
 * Forwards each public SDK call to one SeldaRaCore held in a volatile field, which initialize
 * creates and close discards. Only initialize and close take the lock, so replacing or tearing
 * down a core happens one caller at a time. The forwarding methods read the field once without
 * locking. When it is null they log a warning and send a no-core telemetry event, except the
 * unregister calls, which just return, and getState, which reports UNINITIALIZED.
 */
package com.seldara.android.internal;

import android.content.Context;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.seldara.android.SeldaRa;
import com.seldara.android.SeldaRaConfig;
import com.seldara.android.SeldaRaState;
import com.seldara.android.OfferwallCallback;
import com.seldara.android.OfferwallEventListener;
import com.seldara.android.PlayerMetadata;

import java.util.Collections;

/**
 * Forwarding implementation of the public {@link SeldaRa} singleton.
 * Each method forwards to {@link #core}. {@link #initialize(Context, SeldaRaConfig)}
 * constructs a fresh {@link SeldaRaCore}; {@link #close()} tears the current
 * one down. Re-initializing with a different config before {@link #close()}
 * closes the prior core and constructs a new one.
 */
public final class SeldaRaImpl extends SeldaRa {

    /** Singleton instance. */
    public static final SeldaRaImpl INSTANCE = new SeldaRaImpl();

    /**
     * Serializes initialize and close so that two concurrent initialize calls cannot both build a
     * core, and close cannot clear a core that is mid-replacement; forwarding methods never take
     * it.
     */
    private final Object lock = new Object();

    /** Current core; non-null after first valid initialize, null after close. */
    @Nullable private volatile SeldaRaCore core;

    private SeldaRaImpl() {}

    /**
     * Returns the active {@link SeldaRaCore}, or {@code null} if the SDK has not
     * been initialized.
     */
    @AnyThread
    @Nullable
    public SeldaRaCore getCore() {
        return core;
    }

    /** {@inheritDoc} */
    @AnyThread
    @Override
    public void initialize(@NonNull Context context, @NonNull SeldaRaConfig config) {
        if (context == null) throw new IllegalArgumentException("context must not be null");
        if (config == null) throw new IllegalArgumentException("config must not be null");

        synchronized (lock) {
            SeldaRaCore current = core;
            // A second call whose config is equal by SeldaRaConfig.equals keeps the live core and
            // only reports the reason "equal_config"; any unequal config falls through to
            // replacement.
            if (current != null && config.equals(current.getConfig())) {
                Log.w("SeldaRa", "initialize() called again with the same config; ignoring.");
                SeldaRaTelemetry.event(
                    SeldaRaTelemetryEvent.LIFECYCLE_INIT_IGNORED,
                    java.util.Collections.singletonMap(
                        SeldaRaTelemetryKey.REASON, "equal_config"
                    )
                );
                return;
            } else if (current != null) {
                Log.w("SeldaRa", "initialize() called with a new config; tearing down previous core.");
                SeldaRaTelemetry.event(SeldaRaTelemetryEvent.LIFECYCLE_CORE_REPLACED);
                // The previous core is closed before the fresh one is constructed, so under the
                // lock its teardown completes first.
                current.close();
            }

            // Stores the application context rather than the caller's, so the core does not hold
            // on to a short-lived context such as an Activity.
            SeldaRaCore fresh = new SeldaRaCore(
                context.getApplicationContext(),
                config
            );
            // Initialization runs before the core is assigned to the volatile field, so threads
            // reading core only get one whose initialize has returned; if it throws, the field is
            // not reassigned and no initialized event is sent.
            fresh.initialize();
            core = fresh;
            SeldaRaTelemetry.event(SeldaRaTelemetryEvent.LIFECYCLE_INITIALIZED);
        }
    }

    /** {@inheritDoc} */
    @AnyThread
    @Override
    public void close() {
        synchronized (lock) {
            SeldaRaCore current = core;
            // Closing when nothing is initialized, including a repeated close, does nothing.
            if (current == null) return;
            current.close();
            core = null;
        }
    }

    /** {@inheritDoc} */
    @AnyThread
    @Override
    public void setPlayer(@NonNull PlayerMetadata player) {
        if (player == null) throw new IllegalArgumentException("player must not be null");
        // The volatile field is copied once so the null check and the forwarded call use the same
        // core even if close runs on another thread in between.
        SeldaRaCore c = core;
        if (c == null) {
            Log.w("SeldaRa", "setPlayer() called before initialize(); ignored.");
            noCore("set_player");
            return;
        }
        c.setPlayer(player);
    }

    /** {@inheritDoc} */
    @AnyThread
    @Override
    public void showOfferwall(@NonNull Context context) {
        if (context == null) throw new IllegalArgumentException("context must not be null");
        SeldaRaCore c = core;
        if (c == null) {
            Log.w("SeldaRa", "showOfferwall() called before initialize(); ignored.");
            noCore("show_offerwall");
            return;
        }
        c.showOfferwall(context);
    }

    /** {@inheritDoc} */
    @MainThread
    @Override
    public void registerOfferwallCallback(@NonNull OfferwallCallback cb) {
        SeldaRaCore c = core;
        if (c == null) {
            Log.w("SeldaRa", "registerOfferwallCallback() called before initialize(); ignored.");
            noCore("register_callback");
            return;
        }
        c.registerOfferwallCallback(cb);
    }

    /** {@inheritDoc} */
    @MainThread
    @Override
    public void unregisterOfferwallCallback(@NonNull OfferwallCallback cb) {
        SeldaRaCore c = core;
        // Returns silently, without a warning or telemetry, because registration before initialize
        // is itself ignored.
        if (c == null) return;
        c.unregisterOfferwallCallback(cb);
    }

    /** {@inheritDoc} */
    @MainThread
    @Override
    public void registerOfferwallEventListener(@NonNull OfferwallEventListener listener) {
        SeldaRaCore c = core;
        if (c == null) {
            Log.w("SeldaRa", "registerOfferwallEventListener() called before initialize(); ignored.");
            noCore("register_event_listener");
            return;
        }
        c.registerOfferwallEventListener(listener);
    }

    /** {@inheritDoc} */
    @MainThread
    @Override
    public void unregisterOfferwallEventListener(@NonNull OfferwallEventListener listener) {
        SeldaRaCore c = core;
        if (c == null) return;
        c.unregisterOfferwallEventListener(listener);
    }

    /** {@inheritDoc} */
    @AnyThread
    @NonNull
    @Override
    public SeldaRaState getState() {
        SeldaRaCore c = core;
        // UNINITIALIZED covers both the time before the first initialize and the time after close.
        return c == null ? SeldaRaState.UNINITIALIZED : c.getPublicState();
    }

    // Reports a public entry point that was called before initialize().
    private static void noCore(String entrypoint) {
        // The entry point name is sent under the REASON key, for example "show_offerwall" from
        // showOfferwall.
        SeldaRaTelemetry.event(
            SeldaRaTelemetryEvent.LIFECYCLE_NO_CORE,
            Collections.singletonMap(SeldaRaTelemetryKey.REASON, entrypoint)
        );
    }
}
