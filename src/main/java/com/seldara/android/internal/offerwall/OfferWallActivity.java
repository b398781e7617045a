package com.seldara.android.internal.offerwall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.seldara.android.OfferWallCallback;
import com.seldara.android.R;
import com.seldara.android.SeldaRa;
import com.seldara.android.internal.RealGem;
import com.seldara.android.internal.SeldaRaTelemetry;
import com.seldara.android.internal.SeldaRaTelemetryEvent;
import com.seldara.android.internal.SeldaRaTelemetryKey;
import com.seldara.android.internal.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The activity which runs the offer wall. Started with {@link #start(Context)} and shut down
 * with {@link #close()} or when the offer wall is closed ({@link OfferWallCallback#onOfferWallClosed()})
 * or loading fails ({@link OfferWallCallback#onOfferWallStateChanged(int)} with {@link SeldaRa#STATE_ERROR}).
 */
public final class OfferWallActivity extends Activity implements OfferWall.OfferWallPresenter, OfferWallCallback
{
    /**
     * Request codes cycle through 1..127. They stay positive because a negative code gets no
     * result back. A result from a superseded chooser carries an older code and is dropped.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE_FIRST = 1, FILE_CHOOSER_REQUEST_CODE_LAST = 127;

    @Nullable private RealGem mCore;
    @Nullable private OfferWall mOfferWall;
    @Nullable private WebView mWebView;

    // Single pending file chooser: any open file-path callback is answered with null before it is replaced.
    @Nullable private ValueCallback<Uri[]> mFilePathCallback;
    private boolean mFileChooserAllowsMultiple;
    private int mFileChooserRequestCode;

    /**
     * Starts the offer wall.
     *
     * @param context the context
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(context, OfferWallActivity.class);

        // Starting an activity from a non-Activity context needs a new task, or the platform
        // rejects the start.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.seldara_offerwall_label);
        mCore = RealGem.get();

        // Finishing here still runs onDestroy, whose null checks cover the missing core and offer
        // wall.
        if (mCore == null)
        {
            Log.e("SeldaRa", "Could not start offer wall: not initialized.");
            noCore("no_core");
            finish();
            return;
        }

        mOfferWall = mCore.getOfferWall();

        if (mOfferWall == null)
        {
            Log.e("SeldaRa", "Could not start offer wall: not initialized.");
            noCore("no_offerwall");
            finish();
            return;
        }

        // Show offer wall
        mWebView = mOfferWall.open(this);
        // Unregistered in onDestroy on every path that got this far.
        mCore.registerOfferWallCallback(this);

        final FrameLayout fl = new FrameLayout(this);
        fl.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The top padding comes from the display cutout, not the system bars, so the wall draws
        // under the status bar. For example, a 24px status bar with no cutout gives a top padding
        // of 0.
        ViewCompat.setOnApplyWindowInsetsListener(fl, (v, windowInsets) ->
        {
            final Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            final Insets cameraCutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
            v.setPadding(systemInsets.left, cameraCutoutInsets.top, systemInsets.right, systemInsets.bottom);
            return windowInsets;
        });

        // Match the window background to the web view's
        getWindow().setBackgroundDrawable(mWebView.getBackground());
        setContentView(fl);
    }

    @Override
    protected void onDestroy()
    {
        // A chooser still open when the wall goes away gets null, never a dangling callback.
        answerFileChooser(null, "wall_closed");

        if (mCore != null && mOfferWall != null)
            mCore.unregisterOfferWallCallback(this);

        if (mOfferWall != null)
        {
            // Only a real finish closes the wall. A destroy for a configuration change just
            // releases the web view.
            if (isFinishing())
                mOfferWall.close(this);

            mOfferWall.releaseWebView(mWebView);
        }

        mWebView = null;
        super.onDestroy();
    }

    @Override
    public void close()
    {
        // This will cause onDestroy, which will clean up mOfferWall etc.
        finish();
    }

    @Override
    public void openUrl(@NonNull Uri uri)
    {
        Util.openBrowser(this, uri);
    }

    @Override
    public void openPlayStore(@NonNull String packageName)
    {
        Util.openPlayStore(this, packageName);
    }

    /**
     * Hands the wall a system file chooser when its page asks for a file. The callback is answered
     * on the result of the chooser, on cancel/failure with null, or on wall close with null.
     */
    @Override
    public boolean openFileChooser(final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams)
    {
        // Answer any chooser still open before taking the new one.
        answerFileChooser(null, "superseded");

        mFilePathCallback = filePathCallback;
        mFileChooserAllowsMultiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;

        final Map<SeldaRaTelemetryKey, Object> requested = new EnumMap<>(SeldaRaTelemetryKey.class);
        requested.put(SeldaRaTelemetryKey.CAPTURE, fileChooserParams.isCaptureEnabled());
        SeldaRaTelemetry.event(SeldaRaTelemetryEvent.WALL_FILE_CHOOSER_REQUESTED, requested);

        // The code goes 0 → 1 on the first request and 127 → 1 after the last.
        mFileChooserRequestCode = (mFileChooserRequestCode >= FILE_CHOOSER_REQUEST_CODE_LAST) ? FILE_CHOOSER_REQUEST_CODE_FIRST : (mFileChooserRequestCode + 1);

        try
        {
            startActivityForResult(fileChooserParams.createIntent(), mFileChooserRequestCode);
        }
        catch (final ActivityNotFoundException ex)
        {
            final Map<SeldaRaTelemetryKey, Object> attributes = new EnumMap<>(SeldaRaTelemetryKey.class);
            attributes.put(SeldaRaTelemetryKey.ERROR_KIND, "activity_not_found");
            SeldaRaTelemetry.failure(SeldaRaTelemetryEvent.WALL_FILE_CHOOSER_FAILED, attributes);
            answerFileChooser(null, "not_opened");
        }

        // True tells the WebView the callback is taken. Every path above, failure included,
        // answers it.
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (!isLiveFileChooserResult(requestCode))
        {
            // Not a pending chooser result for us.
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (resultCode != Activity.RESULT_OK)
        {
            answerFileChooser(null, "cancelled");
            return;
        }

        final Uri[] uris = chosenUris(data);
        // "empty" covers a successful result that carried no usable URI.
        answerFileChooser(uris, (uris == null) ? "empty" : "picked");
    }

    /**
     * Only the request of the chooser currently awaited belongs to this class; anything
     * else goes up the chain untouched.
     */
    private boolean isLiveFileChooserResult(final int requestCode)
    {
        return mFilePathCallback != null && requestCode == mFileChooserRequestCode;
    }

    private void answerFileChooser(@Nullable final Uri[] uris, final String reason)
    {
        // The field is cleared before the callback runs, so a re-entrant or later answer finds
        // null and each callback is answered at most once.
        final ValueCallback<Uri[]> callback = mFilePathCallback;
        mFilePathCallback = null;

        if (callback == null)
            return;

        // The counts, never the chosen file names.
        final Map<SeldaRaTelemetryKey, Object> attributes = new EnumMap<>(SeldaRaTelemetryKey.class);
        attributes.put(SeldaRaTelemetryKey.REASON, reason);
        attributes.put(SeldaRaTelemetryKey.COUNT, (uris == null) ? 0 : uris.length);
        SeldaRaTelemetry.event(SeldaRaTelemetryEvent.WALL_FILE_CHOOSER_RESULT, attributes);

        callback.onReceiveValue(uris);
    }

    @Nullable
    private Uri[] chosenUris(@Nullable final Intent data)
    {
        if (data == null)
            return null;

        final List<Uri> uris = new ArrayList<>();
        final ClipData clipData = data.getClipData();

        if (clipData != null)
        {
            for (int i = 0; i < clipData.getItemCount(); i++)
            {
                // Clip items without a URI are skipped.
                final Uri uri = clipData.getItemAt(i).getUri();

                if (uri != null)
                    uris.add(uri);
            }
        }
        else if (data.getData() != null)
            uris.add(data.getData());

        // No usable URI is reported as null, the same as a cancel.
        if (uris.isEmpty())
            return null;

        // A single-select wall must get a single-element array even if the picker returned a clip.
        if (!mFileChooserAllowsMultiple)
            return new Uri[] { uris.get(0) };

        return uris.toArray(new Uri[0]);
    }

    @Override
    public void onBackPressed()
    {
        // Back walks the web history first and leaves the activity only when there is none.
        if (mWebView != null && mWebView.canGoBack())
            mWebView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    public void onOfferWallClosed()
    {
        // Close this activity unless already finishing
        if (!isFinishing())
        {
            Log.i("SeldaRa", "Shutting down offer wall.");
            finish();
        }
    }

    @Override
    public void onOfferWallStateChanged(int newState)
    {
        if (newState != SeldaRa.STATE_ERROR)
            return;

        Log.e("SeldaRa", "Offer wall load failed: " + mCore.getError());

        if (!isFinishing())
            finish();
    }

    private static void noCore(final String reason)
    {
        SeldaRaTelemetry.failure(SeldaRaTelemetryEvent.WALL_NO_CORE, Collections.singletonMap(SeldaRaTelemetryKey.REASON, reason));
    }
}
