/*
 * A host activity that registers one ad callback and one offer-wall callback in onCreate, sets the
 * player metadata, and unregisters the same two callback instances in onDestroy. Each callback
 * prints every state it hears, prints the SDK's error on STATE_ERROR, and shows its interstitial,
 * rewarded ad or offer wall the first time that kind reports STATE_READY. The three boolean flags
 * limit each kind to one showing per activity instance, so later READY states for the same kind
 * are only printed.
 */
package com.seldara.example;

import android.app.Activity;
import android.os.Bundle;

import com.seldara.android.OfferWallCallback;
import com.seldara.android.PlayerMetadata;
import com.seldara.android.SeldaRa;
import com.seldara.android.SeldaRaCallback;

/**
 * The example host app: it uses only the SDK's public API. It prints what the SDK tells it and
 * shows each ad and the offer wall as soon as they are ready.
 */
public class ExampleActivity extends Activity {

    private final SeldaRaCallback mAdCallback = new SeldaRaCallback() {
        @Override
        public void onInterstitialAdStateChanged(int newState) {
            print("interstitial ad state " + newState);
            // The flag is set before the show call, so a READY state that arrives again during or
            // after the showing never starts a second one.
            if (newState == SeldaRa.STATE_READY && !mInterstitialShown) {
                mInterstitialShown = true;
                SeldaRa.get().showInterstitialAd(ExampleActivity.this);
            } else if (newState == SeldaRa.STATE_ERROR) {
                print("error: " + SeldaRa.get().getError());
            }
        }

        @Override
        public void onRewardedAdStateChanged(int newState) {
            print("rewarded ad state " + newState);
            if (newState == SeldaRa.STATE_READY && !mRewardedShown) {
                mRewardedShown = true;
                SeldaRa.get().showRewardedAd(ExampleActivity.this);
            } else if (newState == SeldaRa.STATE_ERROR) {
                print("error: " + SeldaRa.get().getError());
            }
        }

        @Override
        public void onInterstitialAdClosed() {
            print("interstitial ad closed");
        }

        @Override
        public void onRewardedAdComplete() {
            print("rewarded ad complete");
        }

        @Override
        public void onRewardedAdCancelled() {
            print("rewarded ad cancelled");
        }
    };

    private final OfferWallCallback mOfferWallCallback = new OfferWallCallback() {
        @Override
        public void onOfferWallStateChanged(int newState) {
            print("offer wall state " + newState);
            if (newState == SeldaRa.STATE_READY && !mOfferWallShown) {
                mOfferWallShown = true;
                SeldaRa.get().showOfferWall(ExampleActivity.this);
            } else if (newState == SeldaRa.STATE_ERROR) {
                print("error: " + SeldaRa.get().getError());
            }
        }

        @Override
        public void onOfferWallReward(int rewardAmount) {
            print("offer wall reward " + rewardAmount);
        }

        @Override
        public void onOfferWallClosed() {
            print("offer wall closed");
        }
    };

    /** Each is shown once; after a showing, the SDK gets the next ad ready. */
    private boolean mInterstitialShown;
    /**
     * Like mInterstitialShown, these start false in each new activity instance, so a recreated
     * activity would show each kind once more.
     */
    private boolean mRewardedShown;
    private boolean mOfferWallShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate means every state change from here on reaches the host;
        // onDestroy unregisters these same final instances, so replacing either field would leave
        // a callback registered.
        SeldaRa.get().registerCallback(mAdCallback);
        SeldaRa.get().registerOfferWallCallback(mOfferWallCallback);
        // The builder checks each value as it is set, as PlayerMetadataTest shows, so a value out
        // of range here would throw IllegalArgumentException out of onCreate.
        SeldaRa.get().setPlayerMetaData(new PlayerMetadata.Builder()
                .id("player-7")
                .age(31)
                .level(12)
                .customFields("blue", "early")
                .build());
    }

    @Override
    protected void onDestroy() {
        SeldaRa.get().unregisterCallback(mAdCallback);
        SeldaRa.get().unregisterOfferWallCallback(mOfferWallCallback);
        super.onDestroy();
    }

    /**
     * Static so both anonymous callbacks can share it; the fixed prefix lets the host's lines be
     * told apart from ExampleRun's own output on the same standard output.
     */
    private static void print(String line) {
        System.out.println("host heard: " + line);
    }
}
