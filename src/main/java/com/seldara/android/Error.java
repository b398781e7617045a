package com.seldara.android;

import androidx.annotation.Nullable;

/**
 * What went wrong, as {@link SeldaRa#getError()} reports it: a message and, where there was one,
 * the exception behind it.
 */
public final class Error {

    private final String mMessage;
    @Nullable private final Throwable mCause;

    private Error(String message, @Nullable Throwable cause) {
        mMessage = message;
        mCause = cause;
    }

    public static Error withMessage(String message) {
        return new Error(message, null);
    }

    public static Error withMessage(String message, Throwable cause) {
        return new Error(message, cause);
    }

    public String getMessage() {
        return mMessage;
    }

    @Nullable
    public Throwable getCause() {
        return mCause;
    }

    @Override
    public String toString() {
        return mCause == null ? mMessage : mMessage + ": " + mCause;
    }
}
