package com.seldara.android.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.seldara.android.SeldaRa;
import com.seldara.android.SeldaRaCallback;
import com.seldara.android.OfferWallCallback;
import com.seldara.android.PlayerMetadata;
import com.seldara.android.internal.data.Ad;
import com.seldara.android.internal.data.CachedNativeAd;
import com.seldara.android.internal.data.EndCardType;
import com.seldara.android.internal.data.NativeAd;
import com.seldara.android.internal.data.Orientation;
import com.seldara.android.internal.data.SessionStartAction;
import com.seldara.android.internal.data.WebViewAd;
import com.seldara.android.internal.offerwall.OfferWall;
import com.seldara.android.internal.offerwall.OfferWallActivity;
import com.seldara.android.internal.transport.SeldaRaResponse;
import com.seldara.android.internal.transport.Transport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Process-wide singleton. init must run before the state getters, the show methods and the event
 * handlers, which use the stores and transport without null checks.
 */
public final class RealGem extends SeldaRa implements SessionTracker.SessionCallback {
    public static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();

    public static final String LOG_TAG = "SeldaRa";

    /**
     * init hands only the application context to the components it builds.
     */
    @SuppressLint("StaticFieldLeak")
    private static final RealGem INSTANCE = new RealGem();

    /**
     * Tracked so a session end or a re-init can cancel them. The list is not synchronized:
     * Retrofit's callbacks on Android arrive on the main thread, so adds and removes must stay on
     * that thread too.
     */
    private final List<Call<?>> mInFlightNetworkCalls = new ArrayList<>(2);
    /**
     * Delayed calls run on the main thread. cancelDelayedNetworkCalls drops every pending one at
     * once.
     */
    private final Handler mDelayedNetworkCallsHandler = new Handler(Looper.getMainLooper());

    private SessionTracker mSessionTracker;

    private Transport mTransport;
    private AdStore mInterstitialAdStore;
    private AdStore mRewardedAdStore;

    private OfferWall mOfferWall;

    private com.seldara.android.Error mError;

    private Orientation mOrientation = Orientation.AUTO;

    /**
     * Notified in registration order. A callback registered twice receives each event twice and
     * needs two unregister calls.
     */
    private List<SeldaRaCallback> mCallbacks = new ArrayList<>(1);

    public static RealGem get() {
        return INSTANCE;
    }

    @Override
    public int getInterstitialAdState() {
        return mInterstitialAdStore.getState();
    }

    @Override
    public int getRewardedAdState() {
        return mRewardedAdStore.getState();
    }

    @Override
    public boolean isOfferWallReady() {
        return mOfferWall.getState() == STATE_READY;
    }

    @Override
    public int getOfferWallState() {
        return mOfferWall.getState();
    }

    @Override
    public void registerCallback(SeldaRaCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public void unregisterCallback(SeldaRaCallback callback) {
        if (!mCallbacks.remove(callback)) {
            logError("Could not unregister callback " + callback);
        }
    }

    @Override
    public void registerOfferWallCallback(OfferWallCallback callback) {
        mOfferWall.addCallback(callback);
    }

    @Override
    public void unregisterOfferWallCallback(OfferWallCallback callback) {
        if (!mOfferWall.removeCallback(callback)) {
            logError("Could not unregister callback " + callback);
        }
    }

    @Override
    public void showInterstitialAd(Context context) {
        if (isInterstitialAdReady()) {
            // We have an ad cached; show it
            showAd(context, mInterstitialAdStore);
        } else {
            logError("SeldaRa is not ready to show interstitial ad");
        }
    }

    @Override
    public void showRewardedAd(Context context) {
        if (isRewardedAdReady()) {
            // We have an ad cached; show it
            showAd(context, mRewardedAdStore);
        } else {
            logError("SeldaRa is not ready to show rewarded ad");
        }
    }

    @Override
    public void showOfferWall(Context context) {
        if (isOfferWallReady()) {
            // We have an ad cached; show it
            OfferWallActivity.start(context);
        } else {
            logError("SeldaRa is not ready to show offer wall");
        }
    }

    @Override
    public com.seldara.android.Error getError() {
        return mError;
    }

    public String getSessionId() {
        return mSessionTracker.getSessionId();
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    @Override
    public void setPlayerMetaData(PlayerMetadata metaData) {
        mTransport.setOptionalFields(metaData.entries);
    }

    @Override
    public void onSessionStart() {
        final Call<SeldaRaResponse<SessionStartAction>> call = mTransport.getRetrofitService().trackSession();
        // Fetches settings for the new session. On failure or an unusable response, the
        // orientation, background and polling values from before are kept.
        performNetworkCall(call, new Callback<SeldaRaResponse<SessionStartAction>>() {
            @Override
            public void onResponse(Call<SeldaRaResponse<SessionStartAction>> call,
                                   Response<SeldaRaResponse<SessionStartAction>> response) {

                // Responses outside 2xx, empty bodies and bodies without data are ignored.
                final SeldaRaResponse<SessionStartAction> seldaRaResponse = response.isSuccessful() ? response.body() : null;
                if (seldaRaResponse != null && seldaRaResponse.data != null) {
                    final SessionStartAction sessionStartAction = seldaRaResponse.data;
                    mOrientation = sessionStartAction.orientation;

                    if (sessionStartAction.offerWallBackground != null) {
                        int color;
                        try {
                            // The server value comes without '#', so "FF0000" becomes "#FF0000".
                            // Anything Color.parseColor rejects falls back to white.
                            color = Color.parseColor('#' + sessionStartAction.offerWallBackground);
                        } catch (IllegalArgumentException ex) {
                            color = Color.WHITE;
                        }
                        mOfferWall.setBackgroundColor(color);
                    }

                    if (sessionStartAction.enableOfferWallPolling != null) {
                        // Any nonzero value enables polling. Null leaves the current setting
                        // unchanged.
                        mOfferWall.setOfferCompletionPollingEnabled(sessionStartAction.enableOfferWallPolling != 0);
                    }
                }
            }

            @Override
            public void onFailure(Call<SeldaRaResponse<SessionStartAction>> call, Throwable t) {
            }
        });
    }

    @Override
    public void onSessionEnd() {
        // Cancel all in-flight network calls
        cancelPendingNetworkCalls();
    }

    public static void logError(String message) {
        Log.e(LOG_TAG, message);
    }

    public static void logError(String message, Throwable throwable) {
        Log.e(LOG_TAG, message, throwable);
    }

    /**
     * Null checks let these run before init.
     */
    public void invalidateInterstitialAd() {
        if (mInterstitialAdStore != null) {
            mInterstitialAdStore.invalidateCache();
        }
    }

    public void invalidateRewardedAd() {
        if (mRewardedAdStore != null) {
            mRewardedAdStore.invalidateCache();
        }
    }

    private void showAd(Context context, AdStore adStore) {
        final Ad ad = adStore.getAd();
        // A WebView ad leaves the cache as soon as its activity starts. A video ad stays cached
        // until onVideoAdStarted clears it.
        if (ad instanceof WebViewAd) {
            WebViewAdActivity.startFor(context, adStore.getWebViewAd());
            adStore.invalidateCache();
        } else if (ad instanceof NativeAd) {
            final CachedNativeAd cachedNativeAd = adStore.getVideoAd();
            // The local reference is taken before the cache is cleared, so the end card still
            // receives the ad.
            if (cachedNativeAd.ad.endType == EndCardType.NO_VIDEO) {
                // no video needed so skip it
                adStore.invalidateCache();
                EndCardActivity.start(context, cachedNativeAd);
            } else {
                VideoAdActivity.startFor(context, adStore.getVideoAd());
            }
        } else {
            logError("Uknonwn type of AD: " + ad);
        }
    }

    // Event handlers

    /**
     * Called when a video play begins.
     *
     * @param ad Ad being played.
     */
    void onVideoAdStarted(NativeAd ad) {

        //noinspection ConstantConditions
        performNetworkCall(mTransport.getRetrofitService().trackVideoPlay(ad.campaignId, ad.videoCacheId));

        // The rewarded flag decides which store is cleared, so the ad must come from one of the
        // current stores.
        final AdStore adStore = ad.rewarded ? mRewardedAdStore : mInterstitialAdStore;

        // we no longer need this ad in the cache
        adStore.invalidateCache();

        // ping the impression URL if any, after the configured delay; without one, at once
        if (!TextUtils.isEmpty(ad.impressionUrl)) {
            final Call<?> call = mTransport.getRetrofitService().get(ad.impressionUrl);
            performNetworkCallDelayed(call, TimeUnit.SECONDS.toMillis(
                    ad.impressionDelaySeconds != null ? ad.impressionDelaySeconds : 0));
        }
    }

    void onWebViewAdStarted(WebViewAd ad) {
        final AdStore adStore = ad.rewarded ? mRewardedAdStore : mInterstitialAdStore;
        adStore.invalidateCache();
    }

    /**
     * Called after the user has completed an ad.
     *
     * @param ad Ad finish playing
     */
    void onAdComplete(final Ad ad) {
        if (ad instanceof NativeAd) {
            // Notify server about the completed video
            //noinspection ConstantConditions
            final NativeAd nativeAd = (NativeAd) ad;
            if (nativeAd.videoCacheId != null) {
                performNetworkCall(mTransport.getRetrofitService().trackVideoComplete(ad.campaignId, nativeAd.videoCacheId));
            }
        }

        for (SeldaRaCallback callback : mCallbacks) {
            if (ad.rewarded) {
                callback.onRewardedAdComplete();
            } else {
                callback.onInterstitialAdClosed();
            }
        }
    }

    void onAdCanceled(final Ad ad) {
        // Drop any delayed network calls, such as pending impression pings
        cancelDelayedNetworkCalls();

        for (SeldaRaCallback callback : mCallbacks) {
            if (ad.rewarded) {
                callback.onRewardedAdCancelled();
            } else {
                callback.onInterstitialAdClosed();
            }
        }
    }

    /**
     * With no appId, the tracking URL's redirects are followed here, while dispatchAdClicked also
     * opens that URL in a viewer.
     */
    void trackAdClick(NativeAd nativeAd) {
        // Notify server about clicks
        final Call<?> call = mTransport.getRetrofitService().logAdClick(nativeAd.campaignId);
        performNetworkCall(call);

        if (TextUtils.isEmpty(nativeAd.appId)) {
            // No app id; follow the redirects of the tracking URL
            mTransport.followRedirects(nativeAd.trackingUrl);
        }
    }

    public OfferWall getOfferWall() {
        return mOfferWall;
    }

    /**
     * Order matters. Calls from the old transport are canceled first. The session tracker is
     * created once and survives re-init. Old stores are detached from the tracker and their state
     * callbacks, so they stop reporting. Only the first offer wall gets the callback that forwards
     * to SeldaRa callbacks.
     */
    public void init(Context context, String baseUrl) {
        // When SDK is reinitialized all pending network calls are canceled
        cancelPendingNetworkCalls();

        // context is used a lot so lets get the ApplicationContext
        context = context.getApplicationContext();

        if (mSessionTracker == null) {
            mSessionTracker = new SessionTracker();

            // RealGem is never removed, so it stays first in the list across re-inits and its
            // session start precedes the stores'.
            mSessionTracker.addCallback(this);

            // start tracking states after all callbacks have been registered
            mSessionTracker.startTracking(context);
        }

        // Telemetry starts here, for this app id; a re-init keeps its sink.
        SeldaRaTelemetry.configure(context, Integer.toString(Config.get(context).applicationId));

        // lets instantiate new transport and initialize it
        mTransport = new Transport(context, mSessionTracker, baseUrl);

        // if there is an interstitial ad store lets detach any callbacks
        if (mInterstitialAdStore != null) {
            // remove session callback
            mSessionTracker.removeCallback(mInterstitialAdStore);

            // detach the callback
            mInterstitialAdStore.setStateChangedCallback(null);
        }

        // create new store
        mInterstitialAdStore = new AdStore(context, mTransport, false);
        // Reads the field, not a captured store. Old stores lose this callback before replacement,
        // so the field always names the store that fired.
        mInterstitialAdStore.setStateChangedCallback((oldState, newState) -> {
            if (newState == STATE_ERROR) {
                mError = mInterstitialAdStore.getError();
            }

            for (SeldaRaCallback callback : mCallbacks) {
                callback.onInterstitialAdStateChanged(newState);
            }
        });
        mSessionTracker.addCallback(mInterstitialAdStore);

        // if there is a rewarded ad store lets detach any callbacks
        if (mRewardedAdStore != null) {
            // remove session callback
            mSessionTracker.removeCallback(mRewardedAdStore);

            // detach the callback
            mRewardedAdStore.setStateChangedCallback(null);
        }

        // create a new store
        mRewardedAdStore = new AdStore(context, mTransport, true);
        mRewardedAdStore.setStateChangedCallback((oldState, newState) -> {
            if (newState == STATE_ERROR) {
                mError = mRewardedAdStore.getError();
            }

            for (SeldaRaCallback callback : mCallbacks) {
                callback.onRewardedAdStateChanged(newState);
            }
        });
        mSessionTracker.addCallback(mRewardedAdStore);

        final OfferWall newOfferWall = new OfferWall(context, mTransport);
        if (mOfferWall != null) {
            // Remove observers
            mSessionTracker.removeCallback(mOfferWall);

            // Transfer old offer wall state
            mOfferWall.transferTo(newOfferWall);
        } else {
            // First run; subscribe to new offer wall
            newOfferWall.addCallback(new OfferWallCallback() {
                @Override
                public void onOfferWallStateChanged(int newState) {
                    if (newState == STATE_ERROR) {
                        // Reads the field, which always holds the current offer wall after a
                        // re-init.
                        mError = mOfferWall.getError();
                    }

                    for (SeldaRaCallback callback : mCallbacks) {
                        callback.onOfferWallStateChanged(newState);
                    }
                }

                @Override
                public void onOfferWallReward(int coins) {
                    for (SeldaRaCallback callback : mCallbacks) {
                        callback.onRewardUser(coins);
                    }
                }
            });
        }
        mOfferWall = newOfferWall;

        mSessionTracker.addCallback(mOfferWall);

        // reset error state
        mError = null;

        // if the session is active just call `onSessionStart()` on every fetch type
        if (mSessionTracker.isSessionActive()) {
            // Stores created mid-session would otherwise miss the session start. RealGem's own
            // onSessionStart is not called here, so session settings are fetched again only at the
            // next session.
            mInterstitialAdStore.onSessionStart();
            mRewardedAdStore.onSessionStart();
            mOfferWall.onSessionStart();
        }
    }

    public String getBaseUrl() {
        return mTransport.getBaseUrl();
    }

    public void setHttpInterceptor(Interceptor httpInterceptor) {
        mTransport.setHttpInterceptor(httpInterceptor);
    }

    private <T> void performNetworkCallDelayed(Call<T> call, long delay) {
        // The call joins the in-flight list only when it fires, so cancelPendingNetworkCalls does
        // not drop it. cancelDelayedNetworkCalls does.
        mDelayedNetworkCallsHandler.postDelayed(() -> performNetworkCall(call), delay);
    }

    private <T> void performNetworkCall(Call<T> call) {
        performNetworkCall(call, null);
    }

    private void cancelPendingNetworkCalls() {
        for (Call<?> call : mInFlightNetworkCalls) {
            call.cancel();
        }

        // Callbacks of canceled calls may arrive later. Removing a call that is no longer in the
        // list is a no-op.
        mInFlightNetworkCalls.clear();
    }

    private void cancelDelayedNetworkCalls() {
        mDelayedNetworkCallsHandler.removeCallbacksAndMessages(null);
    }

    private <T> void performNetworkCall(Call<T> call, @Nullable Callback<T> callback) {
        // Added before enqueue, so a cancel issued right after still reaches the call.
        mInFlightNetworkCalls.add(call);

        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // remove call from the outstanding call queue
                //noinspection SuspiciousMethodCalls
                mInFlightNetworkCalls.remove(call);

                if (callback != null) {
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // remove call from the outstanding call queue
                //noinspection SuspiciousMethodCalls
                mInFlightNetworkCalls.remove(call);

                if (callback != null) {
                    callback.onFailure(call, t);
                }
            }
        });
    }
}
