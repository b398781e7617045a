/*
 * Shows a cached HTML ad in a full-screen WebView with JavaScript on, and hands the page its init
 * params and the session id once it has loaded. The page talks back by navigating to seldara:
 * URLs, whose host confirms playback, closes with or without reward, or carries an encoded action.
 * Other URLs open in the browser. A close timer started in onCreate finishes the activity unless
 * the page confirms playback before it fires.
 */
package com.seldara.android.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.seldara.android.R;
import com.seldara.android.internal.data.SeldaRaAction;
import com.seldara.android.internal.data.CachedWebViewAd;
import com.seldara.android.internal.data.WebViewAd;

import java.util.concurrent.TimeUnit;

public final class WebViewAdActivity extends SeldaRaActivity {
    private static final String EXTRA_WEB_VIEW_AD = "ad";
    private static final int WEB_VIEW_INIT_TIMEOUT_DEFAULT_SECONDS = 5;

    public static void startFor(Context context, CachedWebViewAd cachedWebViewAd) {
        Intent intent = new Intent(context, WebViewAdActivity.class);
        intent.putExtra(EXTRA_WEB_VIEW_AD, cachedWebViewAd);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Created on the main thread in onCreate; only the close timer is posted here, so clearing it
     * cancels just that.
     */
    private final Handler mCloseOnPlayConfirmationNotReceived = new Handler();
    private CachedWebViewAd mCachedWebViewAd;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decor = getWindow().getDecorView();
        int uiVisibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decor.setSystemUiVisibility(uiVisibilityFlags);
        mCachedWebViewAd = getIntent().getParcelableExtra(EXTRA_WEB_VIEW_AD);
        if (mCachedWebViewAd == null) {
            finish();
            return;
        }
        WebViewAd ad = mCachedWebViewAd.webViewAd;
        // A zero or negative wait falls back to the default, e.g. 0 gives 5 s, or 5000 ms.
        int closeTimeout = ad.playSuccessWaitTimeSeconds > 0
            ? ad.playSuccessWaitTimeSeconds : WEB_VIEW_INIT_TIMEOUT_DEFAULT_SECONDS;
        // Started before the page loads, so slow loading also counts toward the timeout.
        scheduleCloseIn(closeTimeout);
        setContentView(R.layout.com_seldara_activity_web_view_ad);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(Uri.fromFile(mCachedWebViewAd.html).toString());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return onOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onOverrideUrlLoading(url);
            }

            @Override
            public void onPageFinished(WebView view, String webUrl) {
                WebViewAd ad = mCachedWebViewAd.webViewAd;
                // The start is reported when the page finishes loading, not when playback is
                // confirmed.
                RealGem.get().onWebViewAdStarted(ad);
                // Backslashes and quotes in the params are escaped, so that they stay one string.
                String params = String.valueOf(ad.webViewInitParams)
                        .replace("\\", "\\\\").replace("'", "\\'");
                String sessionId = RealGem.get().getSessionId();
                // The page must define a global init function that takes the params and the
                // session id as two strings.
                webView.loadUrl("javascript:init('" + params + "','" + sessionId + "')");
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }
        });
    }

    @Override
    public void onBackPressed() {
    }

    private boolean onOverrideUrlLoading(String url) {
        Uri uri = Uri.parse(url);
        // Other schemes go to the browser, and the ad page stays where it is.
        boolean intercept = "seldara".equals(uri.getScheme());
        // Returning true in every case means the WebView never navigates away from the ad page
        // itself.
        if (intercept) {
            String data = uri.getHost();
            // A seldara: URL with no host is ignored.
            if (data != null) {
                switch (data) {
                    case "play-success": unScheduleClose(); break;
                    case "close": {
                        RealGem.get().onAdComplete(mCachedWebViewAd.webViewAd);
                        finish();
                        break;
                    }
                    case "close-not-rewarded": {
                        RealGem.get().onAdCanceled(mCachedWebViewAd.webViewAd);
                        finish();
                        break;
                    }
                    // Any other host is treated as an encoded action.
                    default: this.handleSeldaRaAction(data); break;
                }
            }
        } else {
            openUrl(uri);
        }
        return true;
    }

    private void handleSeldaRaAction(String encodedData) {
        SeldaRaAction seldaRaAction = SeldaRaAction.parse(encodedData);
        // Data that does not parse to an action is ignored silently.
        if (seldaRaAction != null) {
            if (seldaRaAction instanceof SeldaRaAction.OpenBrowserGemAction) {
                SeldaRaAction.OpenBrowserGemAction browserAction = (SeldaRaAction.OpenBrowserGemAction) seldaRaAction;
                openUrl(Uri.parse(browserAction.url));
            } else if (seldaRaAction instanceof SeldaRaAction.OpenPlayStoreGemAction) {
                SeldaRaAction.OpenPlayStoreGemAction openPlayStoreAction = (SeldaRaAction.OpenPlayStoreGemAction) seldaRaAction;
                openPlayStore(openPlayStoreAction.appId);
            } else if (seldaRaAction instanceof SeldaRaAction.Reward) {
                // Reward actions are only logged here; rewards are tied to the close host instead.
                RealGem.logError("Consuming reward from WebView ad is not supported");
            } else {
                RealGem.logError("Unknown SeldaRa redirect");
            }
        }
    }

    private void openUrl(Uri uri) {
        Util.openBrowser(this, uri);
    }

    private void openPlayStore(String packageName) {
        Util.openPlayStore(this, packageName);
    }

    private void scheduleCloseIn(int timeoutSeconds) {
        mCloseOnPlayConfirmationNotReceived.postDelayed(this::finish, TimeUnit.SECONDS.toMillis(timeoutSeconds));
    }

    private void unScheduleClose() {
        mCloseOnPlayConfirmationNotReceived.removeCallbacksAndMessages(null);
    }
}
