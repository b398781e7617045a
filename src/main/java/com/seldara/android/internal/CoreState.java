/*
 * Names four lifecycle states; the enum itself defines no transitions between them.
 */
package com.seldara.android.internal;

public enum CoreState {
    NOT_INITIALIZED,
    INITIALIZING,
    READY,
    CLOSED
}
