package com.seldara.android;

/** The SeldaRa SDK lifecycle states. */
public enum SeldaRaState {
    /** Not yet initialized. */
    UNINITIALIZED,
    /** Initialization in progress. */
    INITIALIZING,
    /** Initialized and ready. */
    READY,
    /** Initialization failed. */
    FAILED,
}
