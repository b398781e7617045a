/*
 * Plays a cached video ad full screen with an exit button that appears after the ad's allowed
 * delay, a circular countdown of time left, and, in debuggable configs, a skip button. startFor
 * launches it with the ad as a parcelable extra; onCreate wires the views and ends at once if the
 * video is absent or not cached. The playback position and a started flag are saved on pause and
 * across recreation, so onResume seeks back and reports the start only once. Completion or skip
 * opens the end card, the exit button reports a cancel, and back is ignored.
 */
package com.seldara.android.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.seldara.android.R;
import com.seldara.android.internal.data.CachedNativeAd;

import java.util.concurrent.TimeUnit;

public final class VideoAdActivity extends SeldaRaActivity {

    private static final String EXTRA_VIDEO = "video";
    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_STARTED = "started";
    public static void startFor(Context context, CachedNativeAd videoAd) {
        Intent intent = new Intent(context, VideoAdActivity.class);
        intent.putExtra(EXTRA_VIDEO, videoAd);
        // Starting an activity from a non-Activity context, such as an application context,
        // requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
    /**
     * Main-thread handler shared by the exit-button reveal and the progress loop, so clearing it
     * in onPause stops both.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VideoView mVideoView;
    private ProgressBar mProgress;
    private TextView mDurationText;
    private View mExitButton;
    private CachedNativeAd mVideo;
    private int mPosition;
    private boolean mStarted;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decor = getWindow().getDecorView();
        int uiVisibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiVisibilityFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decor.setSystemUiVisibility(uiVisibilityFlags);
        setContentView(R.layout.com_seldara_activity_video_ad);
        mExitButton = findViewById(R.id.exit_button);
        // Kept hidden here; onResume decides when it appears.
        mExitButton.setVisibility(View.INVISIBLE);
        mExitButton.setOnClickListener(v -> onCloseButtonClick());
        mVideo = getIntent().getParcelableExtra(EXTRA_VIDEO);
        if (mVideo == null || !mVideo.isCached()) {
            finish();
            return;
        }
        mDurationText = findViewById(R.id.duration_text);
        mProgress = findViewById(R.id.progress);
        mVideoView = findViewById(R.id.video);
        mVideoView.setVideoURI(Uri.fromFile(mVideo.videoFile));
        mVideoView.setOnPreparedListener(mp -> mProgress.setMax(mp.getDuration()));
        mVideoView.setOnCompletionListener(mediaPlayer -> onVideoComplete());
        // The config is read on the thread pool, and the skip button is added back on the UI
        // thread only when the config is debuggable.
        RealGem.THREAD_POOL.submit(() -> {
            if (Config.get(this).debuggable) {
                runOnUiThread(this::enableSkipButton);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_POSITION, mPosition);
        outState.putBoolean(EXTRA_STARTED, mStarted);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored position makes onResume seek back instead of restarting, and the restored
        // flag keeps it from reporting a new start.
        mPosition = savedInstanceState.getInt(EXTRA_POSITION, 0);
        mStarted = savedInstanceState.getBoolean(EXTRA_STARTED);
    }

    @Override
    protected void onResume() {
        // Read before the start is reported, since mPosition is 0 on a first showing and the saved
        // offset after a pause or recreation.
        int videoPosition = mPosition;
        // The start is reported on the first resume of a showing only, not after a pause or a
        // recreation, even one before playback advanced.
        if (!mStarted) {
            mStarted = true;
            RealGem.get().onVideoAdStarted(mVideo.ad);
        }
        mVideoView.seekTo(videoPosition);
        super.onResume();
        // A negative allowExitInSeconds gives a negative delay, so the exit button is never shown.
        int timeToShowExitButtonMillis
            = mVideo.ad.allowExitInSeconds * 1000;
        if (timeToShowExitButtonMillis >= 0) {
            // Time still owed on resume, e.g. a 5 s allowance with 3000 ms already played waits
            // 2000 ms; once the allowance has passed, the button shows without animation.
            int delayBeforeShow = timeToShowExitButtonMillis - videoPosition;
            if (delayBeforeShow <= 0) {
                mExitButton.setVisibility(View.VISIBLE);
            } else {
                mHandler.postDelayed(() -> {
                    Configuration config = getResources().getConfiguration();
                    boolean rtl = config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                    mExitButton.startAnimation(AnimationUtils.makeInAnimation(this, rtl));
                    mExitButton.setVisibility(View.VISIBLE);
                }, delayBeforeShow);
            }
        }
        mVideoView.start();
        startVideoProgressUpdates();
    }

    @Override
    protected void onPause() {
        // Captured before pausing so the next onResume can seek back to it.
        mPosition = mVideoView.getCurrentPosition();
        super.onPause();
        mVideoView.pause();
        // Also drops any pending exit-button reveal, which onResume posts again from the saved
        // position.
        stopVideoProgressUpdates();
    }

    @Override
    public void onBackPressed() {
    }

    private void onCloseButtonClick() {
        mVideoView.stopPlayback();
        finish();
        RealGem.get().onAdCanceled(mVideo.ad);
    }

    /**
     * Used by both natural completion and the skip button, so skipping also leads to the end card.
     */
    private void onVideoComplete() {
        EndCardActivity.start(this, mVideo);
        finish();
    }

    private void enableSkipButton() {
        ViewGroup container = findViewById(R.id.content);
        View skipButton = getLayoutInflater().inflate(R.layout.com_seldara_skip_button, container, false);
        skipButton.setOnClickListener(v -> onVideoComplete());
        container.addView(skipButton);
    }

    private void startVideoProgressUpdates() {
        // Before layout the size is zero and the interval below could not be computed, so it waits
        // for one layout pass and retries once.
        if (mProgress.getWidth() == 0 || mProgress.getHeight() == 0) {
            mProgress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    mProgress.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    startVideoProgressUpdates();
                }
            });
            return;
        }
        int videoDurationMillis = mVideoView.getDuration();
        // Approximate length of the circular progress in pixels, to update about once per pixel
        int progressLengthPixels = (int) (Math.hypot(mProgress.getWidth(), mProgress.getHeight())
                * Math.PI);
        // E.g. a 200x200 view gives about 888 pixels, so a 30000 ms video updates about every 33
        // ms; the interval is never below 16 ms.
        int updateIntervalMillis = Math.max(videoDurationMillis / progressLengthPixels, 16);
        new Runnable() {
            @Override
            @SuppressLint("SetTextI18n")
            public void run() {
                int timeLeftMillis = mVideoView.getDuration() - mVideoView.getCurrentPosition();
                int timeLeftSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(timeLeftMillis);
                mDurationText.setText(Integer.toString(timeLeftSeconds));
                // Progress is the time left, so the ring shrinks from the maximum set in the
                // prepared listener toward zero.
                mProgress.setProgress(timeLeftMillis);
                // Reposts itself until stopVideoProgressUpdates clears the handler.
                mHandler.postDelayed(this, updateIntervalMillis);
            }
        }.run();
    }

    private void stopVideoProgressUpdates() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
