package com.seldara.android.internal;

/**
 * Gives the id of the current session, which Transport sends with every request.
 */
public interface SessionIdProvider {
    String getSessionId();
}
