/*
 * Robolectric tests of the interstitial and rewarded paths through the public SeldaRa API. Each
 * test tells ApiStandIn what to answer, starts a session by creating a plain host activity, waits
 * for a state, and then checks the states the callback heard, the files the AdStore holds, the
 * screens started and the requests recorded. The callback appends one line per event to mHeard,
 * and heard(prefix) filters it in order. The stores are reached by reading RealGem's private
 * fields, so tests can inspect cached ads and call invalidateCache to force a new fetch.
 */
package com.seldara.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.seldara.android.R;
import com.seldara.android.SeldaRa;
import com.seldara.android.SeldaRaCallback;
import com.seldara.android.internal.data.CachedNativeAd;
import com.seldara.android.internal.data.CachedWebViewAd;
import com.seldara.android.internal.data.EndCardType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private ApiStandIn mStandIn;
    private Activity mHost;
    /**
     * Lines are added in the order the callbacks fire, and tests compare them as sequences, so
     * order matters.
     */
    private final List<String> mHeard = new ArrayList<>();

    private final SeldaRaCallback mCallback = new SeldaRaCallback() {
        @Override
        public void onInterstitialAdStateChanged(int newState) {
            mHeard.add("interstitial " + newState);
        }

        @Override
        public void onRewardedAdStateChanged(int newState) {
            mHeard.add("rewarded " + newState);
        }

        @Override
        public void onInterstitialAdClosed() {
            mHeard.add("interstitial closed");
        }

        @Override
        public void onRewardedAdComplete() {
            mHeard.add("rewarded complete");
        }

        @Override
        public void onRewardedAdCancelled() {
            mHeard.add("rewarded cancelled");
        }
    };

    @Before
    public void start() throws Exception {
        // A session answer is set before every test; the callback is registered before any
        // activity exists, so it hears the very first state change.
        mStandIn = SdkHost.start();
        mStandIn.answerJson("session", SdkHost.SESSION);
        SeldaRa.get().registerCallback(mCallback);
    }

    @After
    public void stop() throws Exception {
        mStandIn.close();
    }

    private void startSession() {
        // Creating and resuming an activity is what starts a session, so each test sets its ad
        // answers before calling this.
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AdStore store(boolean rewarded) throws Exception {
        // Reads the field by name, so renaming mRewardedAdStore or mInterstitialAdStore breaks
        // every test that uses this.
        return (AdStore) SdkHost.field(RealGem.get(), rewarded ? "mRewardedAdStore" : "mInterstitialAdStore");
    }

    private void awaitReady(boolean rewarded) {
        SdkHost.await(() -> (rewarded ? SeldaRa.get().getRewardedAdState()
                : SeldaRa.get().getInterstitialAdState()) == SeldaRa.STATE_READY);
    }

    private List<String> heard(String prefix) {
        List<String> heard = new ArrayList<>();
        for (String line : mHeard) {
            if (line.startsWith(prefix)) {
                heard.add(line);
            }
        }
        return heard;
    }

    @Test
    public void aNativeAdIsReadyWithItsVideoImageAndIconOnDisk() throws Exception {
        // No exit button, and an image URL longer than a file name may be.
        mStandIn.answerJson("cache?standard=true", SdkHost.nativeAd(mStandIn, 2, false)
                .replace("\"exit_button\":5,", "").replace("image.png\"", "image.png?v=" + "x".repeat(240) + "\""));
        startSession();
        awaitReady(false);

        // The whole sequence heard on the way to ready is 1, 4, 5 and 6, each once and in that
        // order.
        assertEquals(List.of("interstitial 1", "interstitial 4", "interstitial 5", "interstitial 6"),
                heard("interstitial"));
        CachedNativeAd cached = store(false).getVideoAd();
        // All three files exist on disk even though the image's name in the URL is too long to use
        // as-is.
        assertTrue(cached.videoFile.isFile() && cached.imageFile.isFile() && cached.iconFile.isFile());
        assertTrue(cached.videoFile.getPath().contains("native-ad-cache"));
        assertEquals(EndCardType.IMAGE, cached.ad.endType);

        // Android parcels the ad to start its screens; no exit button is one that never shows.
        Parcel parcel = Parcel.obtain();
        cached.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // With the exit_button key removed, allowExitInSeconds comes back as -1 after a round trip
        // through a Parcel.
        assertEquals(-1, (int) CachedNativeAd.CREATOR.createFromParcel(parcel).ad.allowExitInSeconds);
    }

    @Test
    public void aWebViewAdIsReadyWithItsHtmlOnDisk() throws Exception {
        mStandIn.answerJson("cache?standard=false", SdkHost.webViewAd(mStandIn, true));
        startSession();
        awaitReady(true);

        assertEquals(List.of("rewarded 1", "rewarded 4", "rewarded 5", "rewarded 6"), heard("rewarded"));
        CachedWebViewAd cached = store(true).getWebViewAd();
        // The saved HTML is the page ApiStandIn served, which holds the close link.
        assertTrue(new String(java.nio.file.Files.readAllBytes(cached.html.toPath())).contains("seldara://close"));
        // With a WebView ad cached, the same store reports no video ad.
        assertNull(store(true).getVideoAd());
    }

    @Test
    public void aStoreStartedAgainReadsTheWebViewAdItWroteLast() throws Exception {
        mStandIn.answerJson("cache?standard=false", SdkHost.webViewAd(mStandIn, true));
        startSession();
        awaitReady(true);
        // Calling init again with the same base URL restarts the SDK in the same process, and the
        // store must become ready again.
        RealGem.get().init(SdkHost.app(), mStandIn.baseUrl());
        awaitReady(true);

        mStandIn.answer("/files/ad2.html", 200, "text/html", "<html></html>".getBytes());
        mStandIn.answerJson("cache?standard=false", SdkHost.webViewAd(mStandIn, true).replace("ad.html", "ad2.html"));
        // invalidateCache makes the store fetch again; the await needs exactly one download of
        // ad2.html and a ready ad before moving on.
        store(true).invalidateCache();
        SdkHost.await(() -> SdkHost.count(mStandIn, "GET /files/ad2.html") == 1 && SeldaRa.get().isRewardedAdReady());

        // A failed download, then a new session: the store starts again from its cache.
        mStandIn.answerJson("cache?standard=false", SdkHost.webViewAd(mStandIn, true).replace("ad.html", "gone.html"));
        store(true).invalidateCache();
        // No answer is set for gone.html, and its failed download is expected to move the rewarded
        // state to STATE_ERROR.
        SdkHost.await(() -> SeldaRa.get().getRewardedAdState() == SeldaRa.STATE_ERROR);
        // Trimming memory with UI_HIDDEN sends the app to the background, so the next activity
        // starts a new session.
        SdkHost.app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        startSession();
        awaitReady(true);
        // The cached name ends with _ad2.html, so the store came back with the last good download
        // rather than the failed one.
        assertTrue(store(true).getWebViewAd().html.getName().endsWith("_ad2.html"));
    }

    @Test
    public void noAdOrAnAnswerOutside2xxDisablesAndAFailedDownloadIsAnError() throws Exception {
        mStandIn.answerJson("cache?standard=true", "{\"status\":\"success\",\"data\":[]}");
        startSession();
        // Only the standard=true path has an answer; the rewarded path has none, which the test
        // name counts as an answer outside 2xx, and it too ends DISABLED.
        SdkHost.await(() -> SeldaRa.get().getInterstitialAdState() == SeldaRa.STATE_DISABLED
                && SeldaRa.get().getRewardedAdState() == SeldaRa.STATE_DISABLED);

        mStandIn.answerJson("cache?standard=true", SdkHost.nativeAd(mStandIn, 2, false));
        // A 404 for the icon alone is enough to fail caching the whole native ad.
        mStandIn.answer("/files/icon.png", 404, "text/plain", new byte[0]);
        store(false).invalidateCache();
        SdkHost.await(() -> SeldaRa.get().getInterstitialAdState() == SeldaRa.STATE_ERROR);
        assertEquals("Could not cache native ad", SeldaRa.get().getError().getMessage());
        assertFalse(SeldaRa.get().isInterstitialAdReady());
    }

    @Test
    public void aKindTheConfigTurnsOffIsDisabledWithoutARequest() throws Exception {
        // Removing the config meta-data and clearing Config.INSTANCE makes Config get built again
        // without it.
        shadowOf(SdkHost.app().getPackageManager())
                .getInternalMutablePackageInfo(SdkHost.app().getPackageName())
                .applicationInfo.metaData.remove("com.seldara.Config");
        SdkHost.clear(Config.class, "INSTANCE");
        startSession();
        SdkHost.await(() -> SeldaRa.get().getInterstitialAdState() == SeldaRa.STATE_DISABLED
                && SeldaRa.get().getRewardedAdState() == SeldaRa.STATE_DISABLED
                && SeldaRa.get().getOfferWallState() == SeldaRa.STATE_DISABLED);
        // No cache request was made at all, so the DISABLED states came from the config and not
        // from any answer.
        assertEquals(0, SdkHost.count(mStandIn, "GET /v1/cache"));
    }

    @Test
    public void aNativeAdPlaysItsVideoThenItsEndCardAndReportsBoth() throws Exception {
        mStandIn.answerJson("cache?standard=true", SdkHost.nativeAd(mStandIn, 2, false));
        startSession();
        awaitReady(false);
        SeldaRa.get().showInterstitialAd(mHost);

        ActivityController<Activity> video = SdkHost.nextScreen();
        assertEquals(VideoAdActivity.class, video.get().getClass());
        // The videoplay request carries the ad's cid and cache id once the video screen opens.
        SdkHost.request(mStandIn, "GET /v1/videoplay?cid=7&videoCacheID=v7&");
        View exit = video.get().findViewById(R.id.exit_button);
        // The exit button starts INVISIBLE and turns VISIBLE after 5 seconds of looper time, 2
        // plus 3 below, matching exit_button 5; the 2-second impression ping is checked in
        // between.
        assertEquals(View.INVISIBLE, exit.getVisibility());
        ViewGroup content = video.get().findViewById(R.id.content);
        // The await holds until the last child of the content view, a TextView, reads Skip.
        SdkHost.await(() -> ((TextView) content.getChildAt(content.getChildCount() - 1)).getText()
                .toString().equals("Skip"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SdkHost.request(mStandIn, "GET /impression/7");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, exit.getVisibility());
        // videocomplete is not sent while the video is still playing.
        assertEquals(0, SdkHost.count(mStandIn, "GET /v1/videocomplete"));

        VideoView player = video.get().findViewById(R.id.video);
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        // Completion finishes the video screen, and the next started screen is the end card.
        assertTrue(video.get().isFinishing());
        ActivityController<Activity> endCard = SdkHost.nextScreen();
        assertNotNull(((ImageView) endCard.get().findViewById(R.id.image)).getDrawable());
        // recreate rebuilds the card as a configuration change would, and the exit button must
        // still work afterwards.
        endCard.recreate();
        endCard.get().findViewById(R.id.exit_button).performClick();
        endCard.pause().stop().destroy();

        // Only after the card closes are videocomplete and exactly one closed callback checked;
        // the second cache request is the store refilling after the showing.
        SdkHost.request(mStandIn, "GET /v1/videocomplete?cid=7&videoCacheID=v7&");
        assertEquals(1, heard("interstitial closed").size());
        SdkHost.await(() -> SeldaRa.get().isInterstitialAdReady() && SdkHost.count(mStandIn, "GET /v1/cache?standard=true") == 2);
    }

    @Test
    public void theEndCardFollowsTheEndType() throws Exception {
        mStandIn.answerJson("cache?standard=true", SdkHost.nativeAd(mStandIn, 1, false));
        startSession();
        awaitReady(false);

        // APP_STORE: the store opens at once and the card closes.
        showEndCardAfterVideo();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.farm",
                shadowOf(SdkHost.app()).getNextStartedActivity().getDataString());
        // The click tracking request is sent as well.
        SdkHost.request(mStandIn, "GET /v1/click?cid=7&");

        // CUSTOM_CARD without a store id: the card shows the ad; a click opens the tracking URL.
        mStandIn.answerJson("cache?standard=true", SdkHost.nativeAd(mStandIn, 3, false)
                .replace("\"store_id\":\"com.example.farm\",", ""));
        awaitNext();
        ActivityController<Activity> card = showEndCardAfterVideo();
        assertFalse(card.get().isFinishing());
        assertEquals("Tiny Farm", ((TextView) card.get().findViewById(R.id.title)).getText().toString());
        assertEquals("Grow a farm.", ((TextView) card.get().findViewById(R.id.details)).getText().toString());
        assertEquals("(1234)", ((TextView) card.get().findViewById(R.id.reviews_count)).getText().toString());
        TextView download = card.get().findViewById(R.id.download_button);
        assertEquals("Install", download.getText().toString());
        download.performClick();
        // Without a store id, the download button opens the ad's tracking URL on ApiStandIn rather
        // than a store page.
        assertEquals(mStandIn.url("/track/7"), shadowOf(SdkHost.app()).getNextStartedActivity().getDataString());
        SdkHost.request(mStandIn, "GET /track/7");
        assertTrue(card.get().isFinishing());

        // UNKNOWN closes at once, and its impression without a delay is pinged at once; NO_VIDEO
        // goes to the image card without a video.
        mStandIn.answerJson("cache?standard=true", SdkHost.nativeAd(mStandIn, 4, false)
                .replace(",\"impression_delay\":2", "").replace("/impression/7", "/impression/now"));
        awaitNext();
        assertTrue(showEndCardAfterVideo().get().isFinishing());
        SdkHost.request(mStandIn, "GET /impression/now");
        mStandIn.answerJson("cache?standard=true", SdkHost.nativeAd(mStandIn, 0, false));
        awaitNext();
        // NO_VIDEO starts EndCardActivity directly, with its image view.
        SeldaRa.get().showInterstitialAd(mHost);
        ActivityController<Activity> noVideo = SdkHost.nextScreen();
        assertEquals(EndCardActivity.class, noVideo.get().getClass());
        assertNotNull(noVideo.get().findViewById(R.id.image));
    }

    @Test
    public void anEvictedAdLeavesTheFilesItSharesWithTheAdBeforeTheNewOne() throws Exception {
        mStandIn.answerJson("cache?standard=true", SdkHost.nativeAd(mStandIn, 2, false));
        startSession();
        // Every new file is answered before any ad that needs it is set.
        for (String file : new String[] {"video2.mp4", "image2.png", "video3.mp4", "image3.png", "icon3.png"}) {
            mStandIn.answer("/files/" + file, 200, "image/png", SdkHost.png(Color.RED));
        }
        mStandIn.answerJson("cache?standard=true", SdkHost.nativeAd(mStandIn, 2, false)
                .replace("video.mp4", "video2.mp4").replace("image.png", "image2.png"));
        // The second ad shares icon.png with the first and replaces only its video and image.
        awaitNext();
        CachedNativeAd sharesTheIcon = store(false).getVideoAd();
        mStandIn.answerJson("cache?standard=true", SdkHost.nativeAd(mStandIn, 2, false)
                .replace("video.mp4", "video3.mp4").replace("image.png", "image3.png").replace("icon.png", "icon3.png"));
        awaitNext();
        // After the third ad, which replaces all three files, the second ad must still be fully
        // cached, including the icon.png it shares with the first.
        assertTrue(sharesTheIcon.isCached());
    }

    /** Has the interstitial store fetch the ad the stand-in answers now. */
    private void awaitNext() throws Exception {
        awaitReady(false);
        // Requiring a count larger than before keeps the await from passing on the ready state
        // left over from the previous ad.
        long before = SdkHost.count(mStandIn, "GET /v1/cache?standard=true");
        store(false).invalidateCache();
        SdkHost.await(() -> SdkHost.count(mStandIn, "GET /v1/cache?standard=true") > before
                && SeldaRa.get().isInterstitialAdReady());
    }

    private ActivityController<Activity> showEndCardAfterVideo() throws Exception {
        SeldaRa.get().showInterstitialAd(mHost);
        ActivityController<Activity> video = SdkHost.nextScreen();
        // The video is completed and its screen destroyed before the next started activity is
        // taken, which must be the end card.
        shadowOf((VideoView) video.get().findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
        video.pause().stop().destroy();
        ActivityController<Activity> endCard = SdkHost.nextScreen();
        // A second of looper time lets the card act on its end type, such as UNKNOWN closing or
        // APP_STORE opening the store.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return endCard;
    }

    @Test
    public void theExitButtonCancelsARewardedAdAndDropsItsImpressionPing() throws Exception {
        // An impression_delay of 9 is longer than the 5 seconds before the exit click, so the
        // impression is still pending when the ad is cancelled.
        mStandIn.answerJson("cache?standard=false", SdkHost.nativeAd(mStandIn, 2, true)
                .replace("\"impression_delay\":2", "\"impression_delay\":9"));
        startSession();
        awaitReady(true);
        SeldaRa.get().showRewardedAd(mHost);
        ActivityController<Activity> video = SdkHost.nextScreen();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        video.get().findViewById(R.id.exit_button).performClick();

        assertTrue(video.get().isFinishing());
        assertEquals(List.of("rewarded cancelled"), heard("rewarded c"));
        // Ten more seconds passes the 9-second delay; the zero count shows the ping was dropped,
        // and no end card or other screen was started.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        SdkHost.request(mStandIn, "GET /v1/videoplay");
        assertEquals(0, SdkHost.count(mStandIn, "GET /impression/7"));
        assertNull(shadowOf(SdkHost.app()).getNextStartedActivity());
    }

    @Test
    public void aWebViewAdInitsItsPageAndCompletesOrCancelsByItsLinks() throws Exception {
        mStandIn.answerJson("cache?standard=false", SdkHost.webViewAd(mStandIn, true)
                .replace("level=3", "it's a\\\\b"));
        startSession();
        awaitReady(true);

        WebView page = showWebViewAd();
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file:"));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("web-ad-cache"));
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals("javascript:init('it\\'s a\\\\b','" + RealGem.get().getSessionId() + "')",
                shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "seldara://play-success"));
        // After play-success the page stays open through 20 seconds of looper time; only the close
        // link finishes it, and completion is reported then.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertFalse(((Activity) page.getContext()).isFinishing());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "seldara://close");
        assertTrue(((Activity) page.getContext()).isFinishing());
        assertEquals(List.of("rewarded complete"), heard("rewarded c"));

        awaitReady(true);
        page = showWebViewAd();
        // close-not-rewarded finishes the page with a cancel instead of a completion.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "seldara://close-not-rewarded");
        assertEquals(List.of("rewarded complete", "rewarded cancelled"), heard("rewarded c"));

        awaitReady(true);
        page = showWebViewAd();
        // A page left alone finishes between 9 and 10 seconds, and the count staying at 2 shows
        // that timeout reports neither completion nor cancel.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertFalse(((Activity) page.getContext()).isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(((Activity) page.getContext()).isFinishing());
        assertEquals(2, heard("rewarded c").size());
    }

    @Test
    public void aWebViewAdOpensActionsOutsideAndRefusesRewards() throws Exception {
        mStandIn.answerJson("cache?standard=false", SdkHost.webViewAd(mStandIn, true));
        startSession();
        awaitReady(true);
        WebView page = showWebViewAd();

        link(page, "seldara://" + encode("{\"action\":\"browser\",\"url\":\"https://example.org/a\"}"));
        assertEquals("https://example.org/a", shadowOf(SdkHost.app()).getNextStartedActivity().getDataString());
        // appstore opens the store page built from store_id, not the url given beside it.
        link(page, "seldara://" + encode("{\"action\":\"appstore\",\"store_id\":\"com.example.farm\","
                + "\"url\":\"https://example.org/s\"}"));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.farm",
                shadowOf(SdkHost.app()).getNextStartedActivity().getDataString());
        // A reward action is refused from a WebView ad, and the refusal is only logged.
        link(page, "seldara://" + encode("{\"action\":\"reward\",\"amount\":5,\"signature\":\"x\"}"));
        assertTrue(ShadowLog.getLogsForTag("SeldaRa").stream()
                .anyMatch(log -> log.msg.equals("Consuming reward from WebView ad is not supported")));
        // A plain https link is also taken over and opened outside the app, and the page stays
        // open.
        link(page, "https://example.org/b");
        assertEquals("https://example.org/b", shadowOf(SdkHost.app()).getNextStartedActivity().getDataString());
        assertFalse(((Activity) page.getContext()).isFinishing());
        assertEquals(0, heard("rewarded c").size());
    }

    private static void link(WebView page, String url) {
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
    }

    static String encode(String json) {
        return ByteString.encodeUtf8(json).base64Url();
    }

    private WebView showWebViewAd() throws Exception {
        SeldaRa.get().showRewardedAd(mHost);
        ActivityController<Activity> screen = SdkHost.nextScreen();
        assertEquals(WebViewAdActivity.class, screen.get().getClass());
        return screen.get().findViewById(R.id.webView);
    }

    @Test
    public void aCachedAdOutlivesARestartAndAnExpiredOneIsChecked() throws Exception {
        mStandIn.answerJson("cache?standard=true", SdkHost.nativeAd(mStandIn, 2, false));
        startSession();
        awaitReady(false);

        RealGem.get().init(SdkHost.app(), mStandIn.baseUrl());
        awaitReady(false);
        // A restart with a fresh cached ad reuses it: no new cache request and no status check.
        assertEquals(1, SdkHost.count(mStandIn, "GET /v1/cache?standard=true"));
        assertEquals(0, SdkHost.count(mStandIn, "GET /v1/statuscheck"));

        age();
        // With the ad aged, the restart asks statuscheck with the ad's id, and true keeps the ad
        // without a new cache request.
        mStandIn.answerJson("statuscheck", "{\"status\":\"success\",\"data\":true}");
        RealGem.get().init(SdkHost.app(), mStandIn.baseUrl());
        awaitReady(false);
        SdkHost.request(mStandIn, "GET /v1/statuscheck?ids=7&");
        assertEquals(1, SdkHost.count(mStandIn, "GET /v1/cache?standard=true"));

        age();
        // false makes the store drop the ad and fetch again, so both counts reach 2.
        mStandIn.answerJson("statuscheck", "{\"status\":\"success\",\"data\":false}");
        RealGem.get().init(SdkHost.app(), mStandIn.baseUrl());
        SdkHost.await(() -> SdkHost.count(mStandIn, "GET /v1/statuscheck") == 2
                && SdkHost.count(mStandIn, "GET /v1/cache?standard=true") == 2);
        awaitReady(false);
    }

    /** Makes the cached ads 31 minutes old. */
    private static void age() {
        // Each kind keeps its timestamp in a SharedPreferences file named after the kind, under
        // the key kind plus "_timestamp"; commit writes it before the next init reads it.
        for (String kind : new String[] {"interstitial", "rewarded"}) {
            SdkHost.app().getSharedPreferences(kind, 0).edit().putLong(kind + "_timestamp",
                    System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(31)).commit();
        }
    }

    @Test
    public void callbacksHearEventsInRegistrationOrderUntilUnregistered() throws Exception {
        SeldaRaCallback second = new SeldaRaCallback() {
            @Override
            public void onInterstitialAdStateChanged(int newState) {
                mHeard.add("second " + newState);
            }
        };
        SeldaRa.get().registerCallback(second);
        startSession();
        // No cache answer is set, so the interstitial ends DISABLED; the two lines taken from the
        // first "interstitial 1" show the first-registered callback heard it before the second.
        SdkHost.await(() -> SeldaRa.get().getInterstitialAdState() == SeldaRa.STATE_DISABLED);
        assertEquals(List.of("interstitial 1", "second 1"), mHeard.subList(mHeard.indexOf("interstitial 1"),
                mHeard.indexOf("interstitial 1") + 2));

        SeldaRa.get().unregisterCallback(mCallback);
        mHeard.clear();
        store(false).invalidateCache();
        // Only the second callback is still registered, so the await waits for it to hear -1 while
        // the removed one hears nothing.
        SdkHost.await(() -> mHeard.contains("second -1"));
        assertTrue(heard("interstitial").isEmpty());

        ShadowLog.clear();
        // Unregistering a callback that is no longer registered logs a message instead of
        // throwing.
        SeldaRa.get().unregisterCallback(mCallback);
        assertTrue(ShadowLog.getLogsForTag("SeldaRa").get(0).msg.startsWith("Could not unregister callback"));
    }

    @Test
    public void sdkScreensFollowTheSessionsOrientationAndUseNunitoSans() throws Exception {
        mStandIn.answerJson("cache?standard=true", SdkHost.nativeAd(mStandIn, 3, false));
        startSession();
        awaitReady(false);
        ActivityController<Activity> card = showEndCardAfterVideo();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, card.get().getRequestedOrientation());
        // assertSame checks the exact static Typeface objects SeldaRaActivity holds, bold for the
        // title and regular for the details; the last check rules out both sides being null, which
        // would let assertSame pass.
        assertSame(SdkHost.field(SeldaRaActivity.class, "NUNITO_SANS_BOLD"),
                ((TextView) card.get().findViewById(R.id.title)).getTypeface());
        assertSame(SdkHost.field(SeldaRaActivity.class, "NUNITO_SANS_REGULAR"),
                ((TextView) card.get().findViewById(R.id.details)).getTypeface());
        assertNotNull(SdkHost.field(SeldaRaActivity.class, "NUNITO_SANS_REGULAR"));
    }
}
