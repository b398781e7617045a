/*
 * Detects when the app comes to the foreground and leaves it, and tells registered callbacks about
 * each transition. startTracking hooks application-wide activity and memory callbacks. A resume
 * while marked background clears the flag, makes a fresh session id, then notifies callbacks,
 * while a UI-hidden trim in the foreground sets it again and notifies the end. The flag makes each
 * transition fire only once, however many activities resume or trims arrive. Callbacks added after
 * a session has begun miss its start, so callers check isSessionActive.
 */
package com.seldara.android.internal;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A component that forwards session start and end events to all registered callbacks.
 * <p>
 * A session starts when an activity of the app is resumed while the app is in the background;
 * and finishes when a {@link ComponentCallbacks2#TRIM_MEMORY_UI_HIDDEN}
 * event is received.
 */
public final class SessionTracker implements SessionIdProvider {
    private final List<SessionCallback> mSessionCallbacks = new ArrayList<>(3);
    /**
     * Starts true, so the first activity resume after startTracking begins a session.
     */
    private boolean mInBackground = true;
    /**
     * Set at construction so an id exists before any session; replaced on each start and kept
     * after an end until the next start.
     */
    private String mSessionId = UUID.randomUUID().toString();

    public boolean isSessionActive() {
        return !mInBackground;
    }

    @Override
    @NonNull
    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Duplicates are kept and each copy is notified; removeCallback drops a single occurrence.
     */
    public void addCallback(SessionCallback callback) {
        mSessionCallbacks.add(callback);
    }

    public void removeCallback(SessionCallback callback) {
        mSessionCallbacks.remove(callback);
    }

    /**
     * The context's application context must be an Application or the cast throws; the anonymous
     * listeners are never unregistered here.
     */
    public void startTracking(Context context) {
        final Application appContext
                = (Application) context.getApplicationContext();

        appContext.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
            }

            @Override
            public void onTrimMemory(int level) {
                // Only TRIM_MEMORY_UI_HIDDEN ends a session, and only once; further trims while
                // already in the background are ignored.
                if (level == TRIM_MEMORY_UI_HIDDEN
                        && !mInBackground) {
                    mInBackground = true;

                    onSessionEnded();
                }
            }
        });


        appContext.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only the first resume after the app went to the background starts a session;
                // resumes while moving between activities do nothing.
                if (mInBackground) {
                    mInBackground = false;

                    onSessionStarted();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void onSessionStarted() {
        // The new id is made before notifying, so callbacks reading getSessionId during
        // onSessionStart see the new session's id.
        mSessionId = UUID.randomUUID().toString();
        for (SessionCallback callback : mSessionCallbacks) {
            callback.onSessionStart();
        }
    }

    private void onSessionEnded() {
        for (SessionCallback callback : mSessionCallbacks) {
            callback.onSessionEnd();
        }
    }

    public interface SessionCallback {
        /**
         * Callback that is called when a new session is started.
         */
        @MainThread
        void onSessionStart();

        /**
         * Callback that is called when a current session is ended.
         */
        @MainThread
        void onSessionEnd();
    }
}
