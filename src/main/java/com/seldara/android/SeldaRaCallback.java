/*
 * Listener for interstitial and rewarded ad events, with no-op defaults. Its offer-wall methods
 * are deprecated, and matching methods are declared in OfferWallCallback.
 */
package com.seldara.android;

import androidx.annotation.MainThread;

public interface SeldaRaCallback {

    @MainThread
    default void onInterstitialAdStateChanged(@SeldaRa.State int newState) {}

    @MainThread
    default void onRewardedAdStateChanged(@SeldaRa.State int newState) {}

    @Deprecated
    @MainThread
    default void onOfferWallStateChanged(@SeldaRa.State int newState) {}

    @Deprecated
    @MainThread
    default void onRewardUser(int rewardAmount) {}

    default void onInterstitialAdClosed() {}

    default void onRewardedAdComplete() {}

    default void onRewardedAdCancelled() {}
}
