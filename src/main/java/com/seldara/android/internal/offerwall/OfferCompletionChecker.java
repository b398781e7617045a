/*
 * Polls the server for offer wall rewards and passes each verified amount to the callback. Open,
 * close, click and polling events update flags and reschedule through one main-thread Handler.
 * That Handler is cleared before every post, so at most one check waits at a time. A reward is
 * accepted once per signature, and only if its signature matches the user, campaign, amount and
 * this session's salt.
 */
package com.seldara.android.internal.offerwall;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.seldara.android.internal.RealGem;
import com.seldara.android.internal.data.SeldaRaAction;
import com.seldara.android.internal.data.MessageVerifier;
import com.seldara.android.internal.transport.SeldaRaResponse;
import com.seldara.android.internal.transport.Transport;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

final class OfferCompletionChecker {

    private final Transport mTransport;
    /**
     * Shared with the offer wall URL and appended to each signed reward message, so a reward
     * signed for another salt fails verification.
     */
    private final String mSalt;
    private final Callback mCallback;
    /**
     * Every signature already seen, valid or not, kept for the life of this object.
     */
    private final Set<String> mUsedRewardSignatures = new HashSet<>();
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private boolean mOfferWallOpen;
    private boolean mOfferClicked;
    private boolean mPollingEnabled;
    private long mLastClosedTimestamp;
    private MessageVerifier mMessageVerifier;

    OfferCompletionChecker(Transport transport, String salt, Callback callback) {
        mTransport = transport;
        mSalt = salt;
        mCallback = callback;
    }

    void onOfferWallOpened() {
        // Reopening clears the click flag, so timed polling waits for a new click; one check still
        // runs immediately.
        mOfferWallOpen = true;
        mOfferClicked = false;

        checkOfferCompletion();
    }

    void onOfferWallClosed() {
        mOfferWallOpen = false;
        mLastClosedTimestamp = System.currentTimeMillis();

        scheduleNextCheck();
    }

    void onOfferClick() {
        mOfferClicked = true;

        scheduleNextCheck();
    }

    void setPollingEnabled(boolean enabled) {
        mPollingEnabled = enabled;

        scheduleNextCheck();
    }

    void consumeReward(SeldaRaAction.Reward reward) {
        if (!mUsedRewardSignatures.contains(reward.signature)) {
            // The signature is recorded before verifying, so an invalid or repeated reward is
            // never checked twice.
            mUsedRewardSignatures.add(reward.signature);

            if (mMessageVerifier == null) {
                mMessageVerifier = new MessageVerifier();
            }

            // Plain concatenation; for example user "u", campaign 12, amount 5 and salt "AB" give
            // "u125AB".
            String message = reward.user
                    + Long.toString(reward.campaignId)
                    + Integer.toString(reward.amount)
                    + mSalt;

            if (mMessageVerifier.verify(message, reward.signature)) {
                mCallback.onRewardAck(reward.amount);
            } else {
                RealGem.logError("Attempt to use invalid reward was blocked!");
            }
        } else {
            RealGem.logError("Reward " + reward.signature + " was already used");
        }
    }

    private void checkOfferCompletion() {
        mMainThreadHandler.removeCallbacksAndMessages(null);

        mTransport.getRetrofitService().checkOfferWallCompletion(mSalt)
                .enqueue(new retrofit2.Callback<SeldaRaResponse<SeldaRaAction.Reward>>() {
                    @Override
                    public void onResponse(Call<SeldaRaResponse<SeldaRaAction.Reward>> call, Response<SeldaRaResponse<SeldaRaAction.Reward>> response) {
                        SeldaRaResponse<SeldaRaAction.Reward> giftResponse = response.body();

                        if (giftResponse != null && "success".equals(giftResponse.status)) {
                            SeldaRaAction.Reward reward = giftResponse.data;

                            if (reward.completed
                                    && reward.amount > 0
                                    && !TextUtils.isEmpty(reward.signature)) {
                                consumeReward(reward);
                            }
                        }

                        // Rescheduled after any response, and after a failure below, so a bad
                        // reply or network error does not end polling.
                        scheduleNextCheck();
                    }

                    @Override
                    public void onFailure(Call<SeldaRaResponse<SeldaRaAction.Reward>> call, Throwable t) {
                        scheduleNextCheck();
                    }
                });
    }

    private void scheduleNextCheck() {
        mMainThreadHandler.removeCallbacksAndMessages(null);

        if (mPollingEnabled) {
            // Every 20 s while the wall is open after a click. After closing, every 60 s while
            // under 5 minutes have passed since the close: a check scheduled at 240 s runs at 300
            // s, and nothing follows it. With polling disabled, nothing is posted.
            if (mOfferWallOpen && mOfferClicked) {
                mMainThreadHandler.postDelayed(
                        this::checkOfferCompletion,
                        TimeUnit.SECONDS.toMillis(20));
            } else if (mOfferClicked && System.currentTimeMillis() - mLastClosedTimestamp < TimeUnit.MINUTES.toMillis(5)) {
                mMainThreadHandler.postDelayed(
                        this::checkOfferCompletion,
                        TimeUnit.SECONDS.toMillis(60));
            }
        }
    }

    public interface Callback {
        void onRewardAck(int amount);
    }
}
