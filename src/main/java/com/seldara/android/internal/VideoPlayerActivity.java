/*
 * Plays a cached video ad full screen and then hands off to an end card. The static start method
 * launches the activity with the ad as a parcelable extra, and onCreate wires up the video view,
 * or finishes at once if the ad's file is not cached. The playback position and a started flag
 * survive pauses and recreation through the saved instance state. onResume reports the start once,
 * resumes from the saved position, schedules the exit button and runs a progress loop on the main
 * handler, which onPause cancels. Completion, or the debug skip button, opens the end card and
 * finishes.
 */
package com.seldara.android.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.seldara.android.R;
import com.seldara.android.internal.data.CachedNativeAd;

import java.util.concurrent.TimeUnit;

public final class VideoPlayerActivity extends SeldaRaActivity {

    /**
     * All delayed work goes through this handler, both the exit button reveal and the progress
     * ticks, so one removeCallbacksAndMessages call clears both; onResume posts the reveal again
     * with the time that remains.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Playback position in milliseconds, captured in onPause and used to seek on resume and to
     * shorten the exit delay.
     */
    private int position;
    private boolean started;
    private CachedNativeAd videoItem;

    private VideoView videoView;

    private ProgressBar progressBar;
    private TextView durationText;
    private View exitButton;

    public static void start(Context context, CachedNativeAd item) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("video", item);
        // A context that is not an activity has no task to join, so it needs
        // FLAG_ACTIVITY_NEW_TASK to start one.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set full screen
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);

        setContentView(R.layout.com_seldara_activity_video_ad);

        exitButton = findViewById(R.id.exit_button);
        exitButton.setVisibility(View.INVISIBLE);
        exitButton.setOnClickListener(v -> closeVideo());

        videoItem = getIntent().getParcelableExtra("video");

        // An uncached ad finishes here, so none of the views below are looked up.
        if (videoItem.isCached()) {
            durationText = findViewById(R.id.duration_text);
            progressBar = findViewById(R.id.progress);
            videoView = findViewById(R.id.video);
            videoView.setVideoURI(Uri.fromFile(videoItem.videoFile));
            // The maximum is the duration in milliseconds, so every progress value set later is
            // also in milliseconds.
            videoView.setOnPreparedListener(mp -> progressBar.setMax(mp.getDuration()));
            videoView.setOnCompletionListener(mp -> onVideoCompleted());

            // The config is read off the main thread, and the skip button is only added back on
            // the UI thread when the config is debuggable.
            RealGem.THREAD_POOL.submit(() -> {
                if (Config.get(this).debuggable) {
                    runOnUiThread(this::addSkipButton);
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
        outState.putBoolean("started", started);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        position = savedInstanceState.getInt("position", 0);
        started = savedInstanceState.getBoolean("started");
    }

    @Override
    protected void onResume() {
        // The start is reported on the first resume only, not on a resume mid-video nor after a
        // pause or a recreation before playback advanced.
        if (!started) {
            started = true;
            RealGem.get().onVideoAdStarted(videoItem.ad);
        }

        // Seeks before start so playback resumes where onPause left off, or at 0 on the first run.
        videoView.seekTo(position);
        super.onResume();

        @SuppressWarnings("ConstantConditions")
        int skipDelay = videoItem.ad.allowExitInSeconds * 1000;
        if (skipDelay >= 0) {
            int remaining = skipDelay - position;
            if (remaining <= 0) {
                exitButton.setVisibility(View.VISIBLE);
            } else {
                mainHandler.postDelayed(() -> {
                    boolean isRTL = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        int direction = getResources().getConfiguration().getLayoutDirection();
                        isRTL = (direction == View.LAYOUT_DIRECTION_RTL);
                    }
                    // The slide-in side follows the layout direction, so right-to-left layouts
                    // animate from the other edge.
                    Animation animation = AnimationUtils.makeInAnimation(this, isRTL);
                    exitButton.startAnimation(animation);
                    exitButton.setVisibility(View.VISIBLE);
                }, remaining);
            }
        }

        videoView.start();
        updateProgress();
    }

    @Override
    protected void onPause() {
        // The position is read before pausing so the saved value matches the last frame shown.
        position = videoView.getCurrentPosition();
        super.onPause();
        videoView.pause();
        stopProgressUpdates();
    }

    /**
     * Back is ignored, so the exit button and completion are the only ways out.
     */
    @Override
    public void onBackPressed() {
    }

    private void closeVideo() {
        videoView.stopPlayback();
        finish();
    }

    private void addSkipButton() {
        ViewGroup contentView = findViewById(R.id.content);
        View skipButton = getLayoutInflater().inflate(R.layout.com_seldara_skip_button, contentView, false);
        skipButton.setOnClickListener(v -> onVideoCompleted());
        contentView.addView(skipButton);
    }

    private void onVideoCompleted() {
        EndCardActivity.start(this, videoItem);
        finish();
    }

    private void updateProgress() {
        // Before the first layout the size is 0. This waits for one layout pass and removes the
        // listener so the retry happens only once.
        if (progressBar.getWidth() == 0 || progressBar.getHeight() == 0) {
            progressBar.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            VideoPlayerActivity.this
                                    .progressBar
                                    .getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                            updateProgress();
                        }
                    });
            return;
        }

        // Pi times the diagonal approximates the ring's circumference in pixels, so each tick
        // advances about one pixel, with a floor of 16 ms. For a 100x100 bar, the cast
        // circumference is 444, and 30000 ms / 444 gives 67 ms.
        double progressCircumference = Math.PI * Math.hypot(progressBar.getWidth(), progressBar.getHeight());
        int updateDelay = Math.max(videoView.getDuration() / (int) progressCircumference, 16);

        Runnable progressUpdateRunnable = new Runnable() {
            @Override
            @SuppressLint("SetTextI18n")
            public void run() {
                // The bar shows remaining time, so it empties as playback runs. The seconds are
                // truncated, so 4999 ms displays as 4.
                int timeLeftMillis = videoView.getDuration() - videoView.getCurrentPosition();
                int timeLeftSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(timeLeftMillis);
                durationText.setText(Integer.toString(timeLeftSeconds));
                progressBar.setProgress(timeLeftMillis);
                // Reposts itself until stopProgressUpdates clears the handler.
                mainHandler.postDelayed(this, updateDelay);
            }
        };

        progressUpdateRunnable.run();
    }

    private void stopProgressUpdates() {
        mainHandler.removeCallbacksAndMessages(null);
    }

}
