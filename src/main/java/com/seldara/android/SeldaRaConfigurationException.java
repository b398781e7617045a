/*
 * Unchecked configuration error; because it extends IllegalStateException, catch blocks for that
 * type also catch it.
 */
package com.seldara.android;

public final class SeldaRaConfigurationException extends IllegalStateException {

    public SeldaRaConfigurationException(String message) {
        super(message);
    }

    public SeldaRaConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
