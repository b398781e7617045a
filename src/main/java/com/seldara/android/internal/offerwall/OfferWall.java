/*
 * Runs the offer wall: it keeps a readiness state for listeners, builds a WebView each time a
 * presenter opens the wall, and turns links in the page into presenter actions or reward checks.
 * mState moves from NEEDS_INITIALIZATION to INITIALIZING on the first session start, then to
 * READY, ERROR, DISABLED or DOWNLOADING as config, connectivity and page loading report in. Every
 * change goes through setState on the main thread and reaches all callbacks. mOwner marks the
 * presenter now showing the wall, and close only takes effect for that presenter.
 */
package com.seldara.android.internal.offerwall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.AnyThread;
import androidx.annotation.ColorInt;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.WorkerThread;

import com.seldara.android.OfferWallCallback;
import com.seldara.android.SeldaRa;
import com.seldara.android.internal.Config;
import com.seldara.android.internal.RealGem;
import com.seldara.android.internal.SessionTracker;
import com.seldara.android.internal.Util;
import com.seldara.android.internal.data.SeldaRaAction;
import com.seldara.android.internal.transport.Internet;
import com.seldara.android.internal.transport.Transport;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class OfferWall implements SessionTracker.SessionCallback, Internet.ConnectivityCallback {

    /**
     * Application context, so WebViews built here do not keep a screen alive.
     */
    private final Context mContext;
    private final Transport mTransport;
    private final Internet mInternet;
    private final OfferCompletionChecker mOfferChecker;
    /**
     * Copy-on-write, so listeners can add or remove themselves while a notification loop is
     * iterating.
     */
    private final List<OfferWallCallback> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Random per instance; used to fetch the wall URL and by the checker to verify rewards.
     */
    private final String mSalt;

    private @ColorInt int mBackground;
    /**
     * Written only on the main thread through setState, but read from any thread in refreshState.
     */
    private int mState = SeldaRa.STATE_NEEDS_INITIALIZATION;
    private com.seldara.android.Error mError;
    private volatile String mUrl;
    /**
     * The one pending open-tracking request, cancelled before a new open or on transfer; null when
     * none is in flight.
     */
    private Call<Void> mOngoingLogOfferWallCall;
    private OfferWallPresenter mOwner;

    @SuppressLint("SetJavaScriptEnabled")
    public OfferWall(Context context, Transport transport) {
        mContext = context.getApplicationContext();
        mTransport = transport;
        mInternet = Internet.get(context);
        mSalt = generateSalt();
        // The salt must exist before the checker, which captures it.
        mOfferChecker = new OfferCompletionChecker(transport, mSalt, this::notifyRewardReceived);
    }

    /*package*/ @MainThread
    @NonNull WebView open(OfferWallPresenter owner) {
        if (mOwner == null) {
            mOfferChecker.onOfferWallOpened();

            if (mOngoingLogOfferWallCall != null) {
                mOngoingLogOfferWallCall.cancel();
                mOngoingLogOfferWallCall = null;
            }
            mOngoingLogOfferWallCall = mTransport.getRetrofitService().trackOfferWallOpen();
            mOngoingLogOfferWallCall.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                    mOngoingLogOfferWallCall = null;
                }

                @Override
                public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                    mOngoingLogOfferWallCall = null;
                }
            });
        }

        mOwner = owner;

        return onCreateWebView();
    }

    /*package*/ @MainThread
    void releaseWebView(WebView webView) {
        // Detached from its parent before destroy, so the view tree no longer refers to it.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
    }

    /**
     * Moves every listener to the other instance and empties this list, so only the new instance
     * notifies them; reward polling here is left as it is.
     */
    public void transferTo(OfferWall offerWall) {
        for (OfferWallCallback callback : mCallbacks) {
            offerWall.addCallback(callback);
        }

        mCallbacks.clear();

        if (mOngoingLogOfferWallCall != null) {
            mOngoingLogOfferWallCall.cancel();
            mOngoingLogOfferWallCall = null;
        }
    }

    /*package*/ @MainThread
    void close(OfferWallPresenter owner) {
        if (mOwner == owner) {
            mOwner = null;
            mOfferChecker.onOfferWallClosed();
            notifyClosed();
            refreshState(true);
        }
    }

    public void setBackgroundColor(@ColorInt int backgroundColor) {
        mBackground = backgroundColor;
    }

    public void addCallback(OfferWallCallback callback) {
        mCallbacks.add(callback);
    }

    public boolean removeCallback(OfferWallCallback callback) {
        return mCallbacks.remove(callback);
    }

    public void setOfferCompletionPollingEnabled(boolean enabled) {
        mOfferChecker.setPollingEnabled(enabled);
    }

    public int getState() {
        return mState;
    }

    public com.seldara.android.Error getError() {
        return mError;
    }

    @MainThread
    public void onSessionStart() {
        if (mState == SeldaRa.STATE_NEEDS_INITIALIZATION) {
            setState(SeldaRa.STATE_INITIALIZING);

            RealGem.THREAD_POOL.submit(() -> {
                if (Config.get(mContext).offerWallEnabled) {
                    mUrl = mTransport.getOfferWallUrl(mSalt);
                    refreshState(true);
                } else {
                    setState(SeldaRa.STATE_DISABLED);
                }
            });
        } else {
            refreshState(false);
        }

        mInternet.addConnectivityCallback(this);
    }

    public void onSessionEnd() {
        mInternet.removeConnectivityCallback(this);
    }

    public void onInternetConnected() {
        // Connectivity events never force a step, so refreshState only moves between READY and
        // ERROR for them.
        refreshState(false);
    }

    public void onInternetDisconnected() {
        refreshState(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private @MainThread WebView onCreateWebView() {
        // A fresh view with JavaScript on is made per open; the URL is fetched again on the thread
        // pool for each view and then loaded on the main thread.
        WebView webView = new WebView(mContext);

        webView.setBackgroundColor(mBackground);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                OfferWall.this.onProgressUpdate(newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // With no presenter, the default handling is used, so file uploads work only while
                // a presenter owns the wall.
                return mOwner != null
                        ? mOwner.openFileChooser(filePathCallback, fileChooserParams)
                        : super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // On this older callback, every reported error goes to onError.
                OfferWall.this.onError(description);
            }

            @Override
            @RequiresApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Only main-frame failures count, so a broken image or script inside the page does
                // not close the wall.
                if (request.isForMainFrame()) {
                    OfferWall.this.onError(error.getDescription().toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads go to one handler, so links are treated the same on all API
                // levels.
                return OfferWall.this.onOverrideUrlLoading(request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return OfferWall.this.onOverrideUrlLoading(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only a load in progress becomes READY; a finish after an error leaves ERROR in
                // place.
                if (mState == SeldaRa.STATE_DOWNLOADING) {
                    setState(SeldaRa.STATE_READY);
                }
            }
        });

        RealGem.THREAD_POOL.execute(() -> {
            String url = mTransport.getOfferWallUrl(mSalt);
            Util.runOnMainThread(() -> webView.loadUrl(url));
        });

        return webView;
    }

    @AnyThread
    private void refreshState(boolean stateChanged) {
        boolean connected = mInternet.isConnected();

        switch (mState) {
            case SeldaRa.STATE_ERROR:
                if (connected) {
                    setState(SeldaRa.STATE_READY);
                }
                break;
            case SeldaRa.STATE_DISABLED:
            case SeldaRa.STATE_NEEDS_INITIALIZATION:
            case SeldaRa.STATE_INITIALIZING:
            case SeldaRa.STATE_NEEDS_CAMPAIGN_REFRESH:
            case SeldaRa.STATE_REFRESHING_CAMPAIGN:
            case SeldaRa.STATE_NEEDS_DOWNLOAD:
            case SeldaRa.STATE_DOWNLOADING:
                if (stateChanged) {
                    setState(connected ? SeldaRa.STATE_READY : SeldaRa.STATE_ERROR);
                }
                break;
            case SeldaRa.STATE_READY:
                if (!connected) {
                    mError = createOfflineError();
                    setState(SeldaRa.STATE_ERROR);
                }
                break;
        }
    }

    @AnyThread
    private void setState(int state) {
        Util.runOnMainThread(() -> {
            mState = state;
            notifyStateChanged(state);
        });
    }

    /**
     * Called by the checker for each verified reward.
     */
    private void notifyRewardReceived(int amount) {
        for (OfferWallCallback callback : mCallbacks) {
            callback.onOfferWallReward(amount);
        }
    }

    private void notifyStateChanged(int state) {
        for (OfferWallCallback callback : mCallbacks) {
            callback.onOfferWallStateChanged(state);
        }
    }

    private void notifyClosed() {
        for (OfferWallCallback callback : mCallbacks) {
            callback.onOfferWallClosed();
        }
    }

    private void onProgressUpdate(int progress) {
        // Any progress while a presenter is attached marks the wall DOWNLOADING.
        if (mOwner != null) {
            setState(SeldaRa.STATE_DOWNLOADING);
        }
    }

    private void onError(String description) {
        // The error text is kept only for failures during loading; the presenter is asked to close
        // in every case.
        if (mState == SeldaRa.STATE_DOWNLOADING) {
            mError = com.seldara.android.Error.withMessage(description);
            setState(SeldaRa.STATE_ERROR);
        }
        if (mOwner != null)
            mOwner.close();
    }

    private @MainThread boolean onOverrideUrlLoading(String rawUrl) {
        boolean overridden;

        Uri url = Uri.parse(rawUrl);

        // Captured once, so the close branch passes this same presenter to close(owner).
        OfferWallPresenter owner = mOwner;
        if ("seldara".equals(url.getScheme())) {
            overridden = true;

            String host = url.getHost();
            if (host != null) {
                switch (host) {
                    case "close":
                        if (owner != null) {
                            // The presenter is dismissed first, then close releases ownership;
                            // close does nothing if this presenter was already replaced.
                            owner.close();
                            close(owner);
                        }
                        break;
                    default:
                        onSeldaRaCallback(host);
                        break;
                }
            }
        } else {
            overridden = owner != null;
            if (owner != null) {
                owner.openUrl(url);
            }
        }

        return overridden;
    }

    private @MainThread void onSeldaRaCallback(String data) {
        // Actions are ignored when parsing fails or no presenter is attached. Opening a browser or
        // the store counts as an offer click, which starts completion polling; a reward action
        // goes through the checker's signature and duplicate checks.
        SeldaRaAction action = SeldaRaAction.parse(data);
        if (action != null && mOwner != null) {
            if (action instanceof SeldaRaAction.OpenBrowserGemAction) {
                SeldaRaAction.OpenBrowserGemAction openBrowserAction = (SeldaRaAction.OpenBrowserGemAction) action;

                mOfferChecker.onOfferClick();

                mOwner.openUrl(Uri.parse(openBrowserAction.url));
            } else if (action instanceof SeldaRaAction.OpenPlayStoreGemAction) {
                SeldaRaAction.OpenPlayStoreGemAction openPlayStoreAction = (SeldaRaAction.OpenPlayStoreGemAction) action;

                mOfferChecker.onOfferClick();

                mOwner.openPlayStore(openPlayStoreAction.appId);
                // The store page opens from the app id, while the transport follows the tracking
                // URL's redirects separately.
                mTransport.followRedirects(openPlayStoreAction.url);
            } else if (action instanceof SeldaRaAction.Reward) {
                SeldaRaAction.Reward rewardAction = (SeldaRaAction.Reward) action;

                mOfferChecker.consumeReward(rewardAction);
            } else {
                RealGem.logError("Unknown SeldaRa redirect");
            }
        }
    }

    @WorkerThread
    private static String generateSalt() {
        char[] allowedChars = "ABCDEF012GHIJKL345MNOPQR678STUVWXYZ9".toCharArray();
        StringBuilder sb = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 10; i++) {
            sb.append(allowedChars[random.nextInt(allowedChars.length)]);
        }
        return sb.toString();
    }

    private static com.seldara.android.Error createOfflineError() {
        return com.seldara.android.Error.withMessage("No internet connectivity");
    }

    /**
     * Implemented by the screen hosting the wall; OfferWall calls it to dismiss, open links, open
     * the store and show a file picker, whose return value says whether the request was taken.
     */
    public interface OfferWallPresenter {

        void close();

        void openUrl(Uri url);

        void openPlayStore(String appId);

        boolean openFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
    }
}
