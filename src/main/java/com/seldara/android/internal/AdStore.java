/*
 * Drives one ad format, interstitial or rewarded, through a state machine. The machine loads an ad
 * from the disk cache, checks its campaign with the server and downloads a replacement when
 * needed. Worker methods never store state themselves. setState posts every change to the main
 * thread, which stores the value, informs the callback and runs syncState. syncState then submits
 * the next worker step to the thread pool. A session start sets the machine going, and a session
 * end drops every pending post.
 */
package com.seldara.android.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

import com.seldara.android.SeldaRa;
import com.seldara.android.internal.cache.NativeAdCache;
import com.seldara.android.internal.cache.WebViewAdCache;
import com.seldara.android.internal.data.Ad;
import com.seldara.android.internal.data.CachedNativeAd;
import com.seldara.android.internal.data.CachedWebViewAd;
import com.seldara.android.internal.data.Data;
import com.seldara.android.internal.data.NativeAd;
import com.seldara.android.internal.data.WebViewAd;
import com.seldara.android.internal.transport.SeldaRaResponse;
import com.seldara.android.internal.transport.RetrofitService;
import com.seldara.android.internal.transport.Transport;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

public final class AdStore implements SessionTracker.SessionCallback {

    /**
     * 30 minutes is 1,800,000 ms; this value is compared with mLastCampaignRefresh and is also the
     * delay before a failed status check is retried.
     */
    private static final long CAMPAIGN_TTL = TimeUnit.MINUTES.toMillis(30);

    private final Context mContext;
    private final Handler mMainThreadHandler;
    private final Transport mTransport;
    private final NativeAdCache mNativeAdCache;
    private final WebViewAdCache mWebViewAdsCache;
    private final boolean mRewardedVideo;

    /**
     * Written only inside setState's main-thread runnable, so it trails a setState call until that
     * runnable runs.
     */
    private int mState;

    /**
     * download() clears and deletes the cache of the other kind when it stores an ad. If
     * initialize() reads both from disk, getAd() prefers the native one.
     */
    private CachedNativeAd mCachedNativeAd;
    private CachedWebViewAd mCachedWebViewAd;

    private Data.StateChangedCallback mStateCallback;
    private com.seldara.android.Error mError;

    /**
     * Wall-clock ms of the last status check that found the campaign active; 0 until such a check
     * happens.
     */
    private long mLastCampaignRefresh;

    {
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        mState = SeldaRa.STATE_NEEDS_INITIALIZATION;
    }

    AdStore(Context context, Transport transport, boolean rewarded) {
        // Keeps the application context for the Config lookup, while both caches receive the
        // context exactly as it was passed in.
        mContext = context.getApplicationContext();
        mTransport = transport;

        mNativeAdCache = new NativeAdCache(context, mTransport,
                rewarded ? "rewarded" : "interstitial");

        mWebViewAdsCache = new WebViewAdCache(context, mTransport,
                rewarded ? "rewarded" : "interstitial");

        mRewardedVideo = rewarded;
    }

    @SeldaRa.State
    int getState() {
        return mState;
    }

    @Override
    public void onSessionStart() {
        Util.checkOnMainThreadOrThrow();

        // An error resets to NEEDS_INITIALIZATION, whose posted setState runs syncState and so
        // starts initialize() again; any other state resumes its pending step.
        if (getState() == SeldaRa.STATE_ERROR) {
            setState(SeldaRa.STATE_NEEDS_INITIALIZATION);
        } else {
            syncState();
        }
    }

    @Override
    public void onSessionEnd() {
        // Removes every pending post, including queued state changes and a scheduled campaign
        // re-check, so none of them run between sessions.
        mMainThreadHandler.removeCallbacksAndMessages(null);
    }

    @MainThread
    void setStateChangedCallback(Data.StateChangedCallback callback) {
        mStateCallback = callback;
    }

    /**
     * Returns the native ad first when both kinds are cached; null means nothing is cached, and
     * initialize() reacts to that by requesting a download.
     */
    Ad getAd() {
        if (mCachedNativeAd != null) {
            return mCachedNativeAd.ad;
        } else if (mCachedWebViewAd != null) {
            return mCachedWebViewAd.webViewAd;
        } else {
            return null;
        }
    }

    @MainThread
    CachedNativeAd getVideoAd() {
        return mCachedNativeAd;
    }

    @MainThread
    CachedWebViewAd getWebViewAd() {
        return mCachedWebViewAd;
    }

    @MainThread
    com.seldara.android.Error getError() {
        return mError;
    }

    /**
     * Safely invalidates cached ad asynchronously.
     *
     * <p>If store is currently caching campaign, this has no effect.</p>
     */
    @MainThread
    void invalidateCache() {
        // Skipped while DOWNLOADING, so a running download is not started twice, and skipped in
        // NEEDS_INITIALIZATION, so initialize() still runs first. Any other state, DISABLED and
        // ERROR included, moves to NEEDS_DOWNLOAD, which starts a download through syncState.
        if (mState != SeldaRa.STATE_DOWNLOADING && mState != SeldaRa.STATE_NEEDS_INITIALIZATION) {
            setState(SeldaRa.STATE_NEEDS_DOWNLOAD);
        }
    }

    @MainThread
    private void syncState() {
        Util.checkOnMainThreadOrThrow();
        // Only the three NEEDS_ states start work. In-progress states, READY, DISABLED and ERROR
        // do nothing here, which halts the chain until a NEEDS_ state is set again.
        switch (mState) {
            case SeldaRa.STATE_NEEDS_INITIALIZATION:
                RealGem.THREAD_POOL.submit(this::initialize);
                break;
            case SeldaRa.STATE_NEEDS_CAMPAIGN_REFRESH:
                RealGem.THREAD_POOL.submit(this::checkCampaign);
                break;
            case SeldaRa.STATE_NEEDS_DOWNLOAD:
                RealGem.THREAD_POOL.submit(this::download);
                break;
        }
    }

    @AnyThread
    private void setState(int newState) {
        // Posting keeps state writes, callbacks and syncState on the main thread in call order;
        // oldState is read when the post runs, not when setState is called.
        mMainThreadHandler.post(() -> {
            final int oldState = mState;
            mState = newState;

            if (mStateCallback != null) {
                mStateCallback.onStateChanged(oldState, newState);
            }

            syncState();
        });
    }

    @WorkerThread
    private void initialize() {
        setState(SeldaRa.STATE_INITIALIZING);

        mCachedNativeAd = mNativeAdCache.read();
        mCachedWebViewAd = mWebViewAdsCache.read();

        final Config config = Config.get(mContext);

        // Picks the enabled flag for this store's format; a disabled format stops at DISABLED and
        // makes no network call.
        if (mRewardedVideo ? config.rewardedAdsEnabled : config.interstitialAdsEnabled) {

            final Ad ad = getAd();

            // With no cached ad, a download is needed. An unexpired cached ad goes straight to
            // READY, and an expired one is checked with the server before it is reused.
            if (ad == null) {
                setState(SeldaRa.STATE_NEEDS_DOWNLOAD);
            } else if (ad instanceof NativeAd) {
                if (mNativeAdCache.isExpired()) {
                    // Cached ad is expired, check if status didn't change
                    setState(SeldaRa.STATE_NEEDS_CAMPAIGN_REFRESH);
                } else {
                    // Cached ad is still valid, we can use it
                    setState(SeldaRa.STATE_READY);
                }
            } else if (ad instanceof WebViewAd) {
                if (mWebViewAdsCache.isExpired()) {
                    // Cached ad is expired, check if status didn't change
                    setState(SeldaRa.STATE_NEEDS_CAMPAIGN_REFRESH);
                } else {
                    // Cached ad is still valid, we can use it
                    setState(SeldaRa.STATE_READY);
                }
            } else {
                setState(SeldaRa.STATE_NEEDS_CAMPAIGN_REFRESH);
            }
        } else {
            setState(SeldaRa.STATE_DISABLED);
        }
    }

    @WorkerThread
    private void checkCampaign() {
        setState(SeldaRa.STATE_REFRESHING_CAMPAIGN);

        final Ad ad = getAd();

        if (ad == null || mLastCampaignRefresh
                >= System.currentTimeMillis() - CAMPAIGN_TTL) {
            setState(SeldaRa.STATE_NEEDS_DOWNLOAD);
            return;
        }

        final RetrofitService retrofitService = mTransport.getRetrofitService();

        Response<SeldaRaResponse<Boolean>> isCampaignActiveResponse = null;
        try {
            // A blocking execute() on this worker thread; the campaign id is sent as decimal text.
            isCampaignActiveResponse = retrofitService.checkStatus(Long.toString(ad.campaignId))
                    .execute();
        } catch (IOException exception) {
            // Schedule another campaign check later
            mMainThreadHandler.postDelayed(
                    () -> setState(SeldaRa.STATE_NEEDS_CAMPAIGN_REFRESH), CAMPAIGN_TTL);
        }

        // If response is null or campaign is inactive, we need to download new ads
        if (isCampaignActiveResponse == null
                || !isCampaignActiveResponse.isSuccessful()
                || !Boolean.TRUE.equals(isCampaignActiveResponse.body().data)) {
            setState(SeldaRa.STATE_NEEDS_DOWNLOAD);
        } else {
            setState(SeldaRa.STATE_READY);
            // Stamped only after the server reports the campaign as active.
            mLastCampaignRefresh = System.currentTimeMillis();
        }
    }

    @WorkerThread
    private void download() {
        setState(SeldaRa.STATE_DOWNLOADING);

        final RetrofitService retrofitService = mTransport.getRetrofitService();

        final Response<SeldaRaResponse<List<Ad>>> adsResponse;
        final List<Ad> ads;
        try {
            // The two flags are always opposite, so the request asks only for the format this
            // store serves.
            adsResponse = retrofitService.getAds(!mRewardedVideo, mRewardedVideo).execute();
            // A non-success HTTP reply counts as an empty list, which leads to DISABLED rather
            // than ERROR.
            ads = adsResponse.isSuccessful() ? adsResponse.body().data : Collections.emptyList();
        } catch (IOException exception) {
            onError(com.seldara.android.Error.withMessage("Could not get campaign cache", exception));
            return;
        }  catch (RuntimeException exception) {
            onError(com.seldara.android.Error
                    .withMessage("Could not parse server response", exception));
            return;
        }

        if (ads.isEmpty()) {
            // There are no captive campaigns for this user
            setState(SeldaRa.STATE_DISABLED);
        } else {
            // Only the first ad in the list is used.
            final Ad ad = ads.get(0);

            if (ad instanceof NativeAd) {
                final NativeAd nativeAd = (NativeAd) ad;

                // A null from write() means the ad could not be stored; that path ends in ERROR
                // and keeps the previously cached ads.
                final CachedNativeAd cachedVideoAd = mNativeAdCache.write(nativeAd);
                if (cachedVideoAd == null) {
                    onError(com.seldara.android.Error.withMessage("Could not cache native ad"));
                } else {
                    final CachedWebViewAd invalidCache = mCachedWebViewAd;
                    mCachedWebViewAd = null;
                    if (invalidCache != null) {
                        invalidCache.deleteCache();
                    }

                    mCachedNativeAd = cachedVideoAd;
                    setState(SeldaRa.STATE_READY);
                }
            } else if (ad instanceof WebViewAd) {
                final WebViewAd webViewAd = (WebViewAd) ad;

                final CachedWebViewAd cachedWebViewAd = mWebViewAdsCache.write(webViewAd);
                if (cachedWebViewAd == null) {
                    onError(com.seldara.android.Error.withMessage("Could not cache web view ad"));
                } else {
                    // The native field must be cleared here, because getAd() would otherwise keep
                    // returning the old native ad ahead of the new web view ad.
                    final CachedNativeAd invalidCache = mCachedNativeAd;
                    mCachedNativeAd = null;
                    if (invalidCache != null) {
                        invalidCache.deleteCache();
                    }

                    mCachedWebViewAd = cachedWebViewAd;
                    setState(SeldaRa.STATE_READY);
                }
            } else {
                // Unknown ad type
                setState(SeldaRa.STATE_DISABLED);
            }
        }
    }

    private void onError(com.seldara.android.Error error) {
        // Sets mError on the main thread before the ERROR state. setState then posts again, so by
        // the time the callback runs, getError() already returns this error.
        mMainThreadHandler.post(() -> {
            mError = error;
            setState(SeldaRa.STATE_ERROR);
        });
    }
}
