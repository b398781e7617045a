package com.seldara.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A machine-readable error surfaced by {@link OfferwallCallback#onOfferwallLoadingFailed}.
 * Use {@link #getKind()} to branch programmatically instead of parsing the human-readable
 * {@link #getMessage()}.
 */
public final class SeldaRaError {

    /** The category of failure. */
    public enum Kind {
        /** The SDK was not initialized yet ({@link SeldaRa#initialize} must be called first). */
        NOT_INITIALIZED,
        /** The SDK is initializing or no player was set, so the offerwall cannot be shown. */
        NOT_READY,
        /** The offerwall could not be loaded. */
        OFFERWALL_UNAVAILABLE,
        /** An unexpected internal error. */
        INTERNAL,
        /** An offerwall session could not be started. */
        SESSION_FAILED
    }

    private final Kind kind;
    private final String message;
    @Nullable
    private final Throwable cause;

    /**
     * Private so every instance comes from a factory below, which keeps each Kind paired with its
     * matching message and cause.
     */
    private SeldaRaError(Kind kind, String message, @Nullable Throwable cause) {
        this.kind = kind;
        this.message = message;
        this.cause = cause;
    }

    @NonNull
    public Kind getKind() {
        return kind;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    /** The underlying throwable, or {@code null} when there is none. */
    @Nullable
    public Throwable getCause() {
        return cause;
    }

    // ---- Factories -------------------------

    @NonNull
    public static SeldaRaError notInitialized() {
        return new SeldaRaError(Kind.NOT_INITIALIZED, "SeldaRa is not initialized", null);
    }

    @NonNull
    public static SeldaRaError notReady() {
        return new SeldaRaError(Kind.NOT_READY, "SeldaRa is initializing or no player set", null);
    }

    @NonNull
    public static SeldaRaError offerwallUnavailable(@NonNull String message) {
        // The caller's message is used as is, with no cause attached.
        return new SeldaRaError(Kind.OFFERWALL_UNAVAILABLE, message, null);
    }

    @NonNull
    public static SeldaRaError sessionFailed(@NonNull String reason, @Nullable Throwable cause) {
        // The reason is prefixed, so "timeout" becomes "SeldaRa could not start a session: timeout".
        return new SeldaRaError(Kind.SESSION_FAILED,
                "SeldaRa could not start a session: " + reason, cause);
    }

    @NonNull
    public static SeldaRaError internal(@NonNull Throwable cause) {
        // Throwable.getMessage() may return null, so this fallback keeps getMessage() non-null as
        // its @NonNull annotation promises.
        final String message = cause.getMessage() != null ? cause.getMessage() : "Internal error";
        return new SeldaRaError(Kind.INTERNAL, message, cause);
    }

    @NonNull
    @Override
    public String toString() {
        // For example, this gives "SeldaRaError{NOT_READY: SeldaRa is initializing or no player set}".
        return "SeldaRaError{" + kind + ": " + message + "}";
    }
}
