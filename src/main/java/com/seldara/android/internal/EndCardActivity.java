package com.seldara.android.internal;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.seldara.android.R;
import com.seldara.android.internal.data.Ad;
import com.seldara.android.internal.data.CachedNativeAd;

/**
 * Shows the end card for a native ad and reports the ad as complete when the activity finishes for
 * good.
 */
public final class EndCardActivity extends SeldaRaActivity {
    private static final String EXTRA_AD = "ad";

    private Ad mAd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_seldara_activity_ad_end);

        final CachedNativeAd cachedAd = getIntent().getParcelableExtra(EXTRA_AD);
        // Kept on every creation, a recreation too, so onDestroy can report completion. While it
        // is null, nothing is reported.
        mAd = cachedAd != null ? cachedAd.ad : null;

        // Only on first creation. On recreation the FragmentManager restores the fragment itself,
        // and adding it again would stack a second card.
        if (savedInstanceState == null) {
            if (getIntent().hasExtra(EXTRA_AD)) {
                if (cachedAd != null) {
                    final Fragment fragment = EndCardFragment.createFor(cachedAd);
                    getFragmentManager()
                            .beginTransaction()
                            .add(R.id.container, fragment)
                            .commit();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * The ad travels as a Parcelable extra, and the fragment reads it back from there.
     */
    public static void start(Context context, CachedNativeAd videoAd) {
        final Intent intent = new Intent(context, EndCardActivity.class);
        // if we are outside of an activity we'll need to do some trickery with the new task flag
        if (!(context instanceof Activity)) {
            // A non-activity context has no task to join, so startActivity throws without this
            // flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra(EXTRA_AD, videoAd);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // isFinishing() is false when the activity is destroyed for a configuration change, so a
        // rotation does not report completion.
        super.onDestroy();

        // if the ad has been closed we should dispatch the event to the transport layer
        if (isFinishing() && mAd != null) {
            RealGem.get().onAdComplete(mAd);
        }
    }
}
