/*
 * Public entry point: get() returns the object from RealGem.get(). Callers read the state of each
 * ad format or register callbacks, then show an ad once it is ready. Interstitial, rewarded and
 * offer-wall state all use one scale: negative values mean error or disabled, 0 to 5 are loading
 * steps, and 6 is ready.
 */
package com.seldara.android;

import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.MainThread;

import com.seldara.android.internal.RealGem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class SeldaRa {

    public static final int STATE_ERROR = -2;
    public static final int STATE_DISABLED = -1;
    public static final int STATE_NEEDS_INITIALIZATION = 0;

    public static final int STATE_INITIALIZING = 1;
    public static final int STATE_NEEDS_CAMPAIGN_REFRESH = 2;
    public static final int STATE_REFRESHING_CAMPAIGN = 3;

    public static final int STATE_NEEDS_DOWNLOAD = 4;
    public static final int STATE_DOWNLOADING = 5;
    public static final int STATE_READY = 6;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_ERROR, STATE_DISABLED, STATE_NEEDS_INITIALIZATION,
            STATE_INITIALIZING, STATE_NEEDS_CAMPAIGN_REFRESH, STATE_REFRESHING_CAMPAIGN,
            STATE_NEEDS_DOWNLOAD, STATE_DOWNLOADING, STATE_READY})
    public @interface State {}

    public static SeldaRa get() {
        return RealGem.get();
    }

    /**
     * Ready only at exactly STATE_READY; every other state, errors included, gives false.
     */
    public boolean isInterstitialAdReady() {
        return getInterstitialAdState() == STATE_READY;
    }

    @State
    public abstract int getInterstitialAdState();

    public boolean isRewardedAdReady() {
        return getRewardedAdState() == STATE_READY;
    }

    @State
    public abstract int getRewardedAdState();

    public abstract boolean isOfferWallReady();

    @State
    public abstract int getOfferWallState();

    @MainThread
    public abstract void registerCallback(SeldaRaCallback callback);

    @MainThread
    public abstract void unregisterCallback(SeldaRaCallback callback);

    @MainThread
    public abstract void registerOfferWallCallback(OfferWallCallback callback);

    @MainThread
    public abstract void unregisterOfferWallCallback(OfferWallCallback callback);

    public abstract void showInterstitialAd(Context context);

    public abstract void showRewardedAd(Context context);

    public abstract void showOfferWall(Context context);

    public abstract Error getError();

    public abstract void setPlayerMetaData(PlayerMetadata metadata);
}
