/*
 * Offer-wall listener whose no-op defaults let implementers override only the events they need.
 */
package com.seldara.android;

public interface OfferWallCallback {

    default void onOfferWallStateChanged(@SeldaRa.State int newState) {}

    default void onOfferWallReward(int rewardAmount) {}

    default void onOfferWallClosed() {}
}
