/*
 * Robolectric tests of the offer wall. Before each test, a local HTTP server is given the session
 * and wall answers, and a current and a deprecated callback are registered; both append to one
 * shared log. A host activity is then built, and the test waits until the wall is ready and the
 * orientation is landscape. Tests drive the wall screen's WebView through its shadow, calling
 * client callbacks by hand and idling the main looper so posted work runs before each check.
 * Server effects are checked by counting recorded request lines, SDK fields are reached by
 * reflection, and the server is closed after each test.
 */
package com.seldara.android.internal.offerwall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.seldara.android.OfferWallCallback;
import com.seldara.android.SeldaRa;
import com.seldara.android.SeldaRaCallback;
import com.seldara.android.internal.RealGem;
import com.seldara.android.internal.SdkHost;
import com.seldara.android.internal.data.Orientation;
import com.seldara.android.internal.transport.Internet;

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
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

    /**
     * Local HTTP server; the tests count its recorded request lines to see which API calls the SDK
     * made.
     */
    private ApiStandIn mStandIn;
    private Activity mHost;
    /**
     * Shared log of callback events as short strings such as "wall 6" or "deprecated reward 50".
     * Tests compare it by order or by membership, so this string format is part of the assertions.
     */
    private final List<String> mHeard = new ArrayList<>();

    /**
     * Current-style callback; its prefixes ("wall", "reward", "closed") let tests tell its events
     * apart from the deprecated callback's.
     */
    private final OfferWallCallback mCallback = new OfferWallCallback() {
        @Override
        public void onOfferWallStateChanged(int newState) {
            mHeard.add("wall " + newState);
        }

        @Override
        public void onOfferWallReward(int rewardAmount) {
            mHeard.add("reward " + rewardAmount);
        }

        @Override
        public void onOfferWallClosed() {
            mHeard.add("closed");
        }
    };

    /**
     * Deprecated callback, registered next to the current one so tests can check that state
     * changes and rewards reach both.
     */
    private final SeldaRaCallback mOldCallback = new SeldaRaCallback() {
        @Override
        public void onOfferWallStateChanged(int newState) {
            mHeard.add("deprecated " + newState);
        }

        @Override
        public void onRewardUser(int rewardAmount) {
            mHeard.add("deprecated reward " + rewardAmount);
        }
    };

    @Before
    public void start() throws Exception {
        // The session and wall answers are put in place before the SDK is used, because a path
        // with no answer gets 404 from the server.
        mStandIn = SdkHost.start();
        mStandIn.answerJson("session", SdkHost.SESSION);
        mStandIn.answer("/v1/wall", 200, "text/html", "<html></html>".getBytes());
        SeldaRa.get().registerOfferWallCallback(mCallback);
        SeldaRa.get().registerCallback(mOldCallback);
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test starts from this ready state, and the first test's exact log depends on it.
        SdkHost.await(() -> SeldaRa.get().isOfferWallReady()
                && RealGem.get().getOrientation() == Orientation.LANDSCAPE);
    }

    @After
    public void stop() throws Exception {
        mStandIn.close();
    }

    @Test
    public void theWallIsReadyOnlineAnErrorOfflineAndReadyAgainOnReconnect() {
        // Startup leaves exactly these four events: states 1 and then 6, each heard by the
        // deprecated callback before the current one.
        assertEquals(List.of("deprecated 1", "wall 1", "deprecated 6", "wall 6"), mHeard);

        ConnectivityManager manager =
                (ConnectivityManager) SdkHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the same network info can be restored later to go back online.
        NetworkInfo online = manager.getActiveNetworkInfo();
        // A null active network plus a connectivity broadcast is the offline case. The wall must
        // reach STATE_ERROR with this message, and both callbacks must hear -2.
        shadowOf(manager).setActiveNetworkInfo(null);
        SdkHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SdkHost.await(() -> SeldaRa.get().getOfferWallState() == SeldaRa.STATE_ERROR);
        assertEquals("No internet connectivity", SeldaRa.get().getError().getMessage());
        assertTrue(mHeard.contains("wall -2") && mHeard.contains("deprecated -2"));

        // Restoring the saved network info and broadcasting again must bring the wall back to
        // ready, with 6 as the last event heard.
        shadowOf(manager).setActiveNetworkInfo(online);
        SdkHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SdkHost.await(SeldaRa.get()::isOfferWallReady);
        assertEquals("wall 6", mHeard.get(mHeard.size() - 1));

        // Another network than the active one drops: the device is still online.
        List<String> told = new ArrayList<>();
        // This listener records only what follows. A broadcast whose extra reports a disconnected
        // Wi-Fi network, while the active network stays online, must leave exactly one connected
        // report and no disconnected one.
        Internet.get(SdkHost.app()).addConnectivityCallback(new Internet.ConnectivityCallback() {
            @Override
            public void onInternetConnected() {
                told.add("connected");
            }

            @Override
            public void onInternetDisconnected() {
                told.add("disconnected");
            }
        });
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        SdkHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        // Runs the receiver work queued on the main looper before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("connected"), told);
    }

    /**
     * Opens the wall from the host activity and takes the next started screen. Fails unless that
     * screen is an OfferWallActivity.
     */
    private ActivityController<Activity> showWall() throws Exception {
        SeldaRa.get().showOfferWall(mHost);
        ActivityController<Activity> screen = SdkHost.nextScreen();
        assertEquals(OfferWallActivity.class, screen.get().getClass());
        return screen;
    }

    /**
     * The WebView is expected as the first child of the first child of the content view. A layout
     * change there breaks every test that uses this helper.
     */
    private static WebView page(ActivityController<Activity> screen) {
        return (WebView) ((ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
    }

    /**
     * Hands a URL to the page's WebViewClient as if the user followed it. The client must claim it
     * by returning true, and the looper is idled so any work it posts has run.
     */
    private static void link(WebView page, String url) {
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
        ShadowLooper.idleMainLooper();
    }

    private static String encode(String json) {
        return ByteString.encodeUtf8(json).base64Url();
    }

    @Test
    public void theWallShowsItsUrlOnTheSessionsColourAndClosesByItsLink() throws Exception {
        ActivityController<Activity> screen = showWall();
        WebView page = page(screen);
        // Loading is asynchronous, so the test waits for a first URL before reading it.
        SdkHost.await(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The salt is read from the wall object by reflection. The loaded URL must start with the
        // wall path, that salt and location=sdk, and must also carry appid=4242 between other
        // parameters.
        String salt = (String) SdkHost.field(RealGem.get().getOfferWall(), "mSalt");
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(
                mStandIn.url("/v1/wall") + "?salt=" + salt + "&location=sdk&"));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("&appid=4242&"));
        assertEquals(Color.parseColor("#3366FF"), shadowOf(page).getBackgroundColor());
        assertEquals("Offers", screen.get().getTitle().toString());
        // Showing the wall must also produce a GET /v1/wallopen request, which is checked through
        // SdkHost.request.
        SdkHost.request(mStandIn, "GET /v1/wallopen?");

        // A partial progress of 30 moves the state to downloading, and onPageFinished then moves
        // it to ready. The looper is idled after each step so the posted change has landed.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 30);
        ShadowLooper.idleMainLooper();
        assertEquals(SeldaRa.STATE_DOWNLOADING, SeldaRa.get().getOfferWallState());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        assertEquals(SeldaRa.STATE_READY, SeldaRa.get().getOfferWallState());

        // The close link finishes the screen. Only once the lifecycle has run to destroy must
        // "closed" appear exactly once and the WebView be destroyed.
        link(page, "seldara://close");
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertEquals(1, mHeard.stream().filter("closed"::equals).count());
        assertTrue(shadowOf(page).wasDestroyCalled());

        // A second show must send a second wallopen, so the test waits for the count to reach 2.
        showWall();
        SdkHost.await(() -> SdkHost.count(mStandIn, "GET /v1/wallopen") == 2);
    }

    @Test
    public void aMainFrameLoadErrorIsAnErrorThatClosesTheWall() throws Exception {
        ActivityController<Activity> screen = showWall();
        WebView page = page(screen);
        // A main-frame load error with code -2 must set the error state, become the error message
        // and finish the screen, and "closed" must follow on destroy.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 10);
        ShadowLooper.idleMainLooper();
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", "x");
        ShadowLooper.idleMainLooper();

        assertEquals(SeldaRa.STATE_ERROR, SeldaRa.get().getOfferWallState());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", SeldaRa.get().getError().getMessage());
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertTrue(mHeard.contains("closed"));
    }

    @Test
    public void linksOpenOutsideAndBackWalksTheHistoryFirst() throws Exception {
        ActivityController<Activity> screen = showWall();
        WebView page = page(screen);

        // A browser action opens its url outside the app, in a new task.
        link(page, "seldara://" + encode("{\"action\":\"browser\",\"url\":\"https://example.org/a\"}"));
        Intent browser = shadowOf(SdkHost.app()).getNextStartedActivity();
        assertEquals("https://example.org/a", browser.getDataString());
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // An appstore action opens the Play Store details page for store_id and also requests its
        // url from the server, as the /track/9 check shows.
        link(page, "seldara://" + encode("{\"action\":\"appstore\",\"store_id\":\"com.example.farm\","
                + "\"url\":\"" + mStandIn.url("/track/9") + "\"}"));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.farm",
                shadowOf(SdkHost.app()).getNextStartedActivity().getDataString());
        SdkHost.request(mStandIn, "GET /track/9");
        // A plain https link also opens outside the app.
        link(page, "https://example.org/b");
        assertEquals("https://example.org/b", shadowOf(SdkHost.app()).getNextStartedActivity().getDataString());
        // A payload that cannot be decoded is only logged under the SeldaRa tag, and no activity
        // starts.
        link(page, "seldara://%%%");
        assertTrue(ShadowLog.getLogsForTag("SeldaRa").stream().anyMatch(l -> l.msg.startsWith("Unable to parse")));
        assertNull(shadowOf(SdkHost.app()).getNextStartedActivity());

        // With two history entries, the first back press goes back inside the page and keeps the
        // screen open; the second press finishes it.
        shadowOf(page).pushEntryToHistory("https://example.org/1");
        shadowOf(page).pushEntryToHistory("https://example.org/2");
        screen.get().onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(screen.get().isFinishing());
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void theFileChooserGetsThePickedFilesNullOnCancelAndOneAtATime() throws Exception {
        ActivityController<Activity> screen = showWall();
        WebView page = page(screen);
        List<Object> answers = new ArrayList<>();
        // Each answer is logged, with null recorded as the string "null", so a cancelled or
        // replaced request shows up in order.
        ValueCallback<Uri[]> callback = uris -> answers.add(uris == null ? "null" : uris);

        // Two requests in a row: the first pending callback must be answered null when the second
        // arrives, so only one chooser is outstanding at a time.
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, params()));
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, params()));
        assertEquals(List.of("null"), answers);
        // The first started intent belongs to the replaced request and is skipped; the result is
        // delivered for the second one.
        shadowOf(SdkHost.app()).getNextStartedActivity();
        Intent chooser = shadowOf(SdkHost.app()).getNextStartedActivity();
        Uri file = Uri.parse("content://files/1");
        // An OK result with one data Uri delivers an array holding just that Uri.
        shadowOf(screen.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, (Uri[]) answers.get(1));

        // A third request that is cancelled must deliver null.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, params());
        shadowOf(screen.get()).receiveResult(shadowOf(SdkHost.app()).getNextStartedActivity(),
                Activity.RESULT_CANCELED, null);
        assertEquals("null", answers.get(2));
    }

    /**
     * Minimal parameters for a single-file open of images; createIntent returns an image
     * GET_CONTENT intent.
     */
    private static WebChromeClient.FileChooserParams params() {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[] {"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
    }

    @Test
    public void aConfigurationChangeOnlyReleasesTheWebView() throws Exception {
        ActivityController<Activity> screen = showWall();
        WebView page = page(screen);
        // Recreating the screen must destroy the WebView but must neither report the wall closed
        // nor open it again, so wallopen stays at one.
        screen.recreate();

        assertTrue(shadowOf(page).wasDestroyCalled());
        assertFalse(mHeard.contains("closed"));
        assertEquals(1, SdkHost.count(mStandIn, "GET /v1/wallopen"));
    }

    @Test
    public void afterAnOfferClickThePollRunsEvery20sThenEveryMinuteForFiveMinutes() throws Exception {
        ActivityController<Activity> screen = showWall();
        WebView page = page(screen);
        String salt = (String) SdkHost.field(RealGem.get().getOfferWall(), "mSalt");
        // Opening the wall brings a first completion poll that carries the wall's salt.
        SdkHost.request(mStandIn, "GET /v1/checkforoffercompletion?salt=" + salt + "&");
        awaitPolls(1);
        // With polling off, an offer click followed by 40 seconds must bring no new poll.
        RealGem.get().getOfferWall().setOfferCompletionPollingEnabled(false);
        link(page, "seldara://" + encode("{\"action\":\"browser\",\"url\":\"https://example.org/a\"}"));
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        assertEquals(1, polls());

        // Once polling is back on, a poll follows every 20 seconds: the 2nd and then the 3rd.
        RealGem.get().getOfferWall().setOfferCompletionPollingEnabled(true);
        for (int poll = 2; poll <= 3; poll++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
            awaitPolls(poll);
        }
        // After closing, the interval becomes one minute: there is no poll at 59 seconds and one
        // at 60.
        link(page, "seldara://close");
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals(3, polls());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        awaitPolls(4);

        // Five minutes after closing, the poll that is due is the last.
        Object checker = SdkHost.field(RealGem.get().getOfferWall(), "mOfferChecker");
        // The checker's last close time is moved five minutes back by reflection. The poll then
        // due must be the last, and five more minutes must bring none.
        java.lang.reflect.Field closed = checker.getClass().getDeclaredField("mLastClosedTimestamp");
        closed.setAccessible(true);
        closed.setLong(checker, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5));
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        awaitPolls(5);
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertEquals(5, polls());
    }

    /** Waits for the n-th poll and for its answer to schedule the next one. */
    private void awaitPolls(int n) throws InterruptedException {
        SdkHost.await(() -> polls() == n);
        // The pause lets the poll's answer arrive off the main thread before the idle runs the
        // scheduling of the next poll. Without it, the next idle could find nothing scheduled.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Counts recorded completion-poll requests; the prefix match counts every query that follows
     * the path.
     */
    private long polls() {
        return SdkHost.count(mStandIn, "GET /v1/checkforoffercompletion");
    }

    @Test
    public void unsignedBadlySignedAndReusedRewardsAreRefused() throws Exception {
        // Every poll answers with a completed reward whose short signature is refused, and each
        // refusal logs one blocked attempt.
        mStandIn.answerJson("checkforoffercompletion", "{\"status\":\"success\",\"data\":{\"action\":"
                + "\"reward\",\"completed\":true,\"user\":\"p\",\"campaign\":9,\"amount\":50,\"signature\":\"AAAA\"}}");
        ActivityController<Activity> screen = showWall();
        WebView page = page(screen);
        SdkHost.await(() -> blocked("Attempt to use invalid reward was blocked!") == 1);

        // The same signature sent through a link is refused as already used, so a refused
        // signature is remembered.
        link(page, "seldara://" + encode("{\"action\":\"reward\",\"user\":\"p\",\"campaign\":9,"
                + "\"amount\":50,\"signature\":\"AAAA\"}"));
        assertEquals(1, blocked("Reward AAAA was already used"));
        // A long signature and then a missing one are both refused, bringing the blocked count to
        // three. No reward may reach either callback.
        link(page, "seldara://" + encode("{\"action\":\"reward\",\"user\":\"p\",\"campaign\":9,"
                + "\"amount\":50,\"signature\":\"" + "QUJD".repeat(43) + "\"}"));
        link(page, "seldara://" + encode("{\"action\":\"reward\",\"user\":\"p\",\"campaign\":9,\"amount\":50}"));
        assertEquals(3, blocked("Attempt to use invalid reward was blocked!"));
        assertTrue(mHeard.stream().noneMatch(heard -> heard.contains("reward")));
    }

    /**
     * Counts SeldaRa log lines equal to the message given.
     */
    private static long blocked(String message) {
        return ShadowLog.getLogsForTag("SeldaRa").stream().filter(l -> l.msg.equals(message)).count();
    }

    @Test
    public void deliveryBehindTheCheckReachesBothCallbacksAcrossAReInit() throws Exception {
        // A second init must keep rewards going to the registered callbacks. The checker's
        // callback is taken by reflection and driven directly, so a reward of 50 reaches both
        // callbacks.
        RealGem.get().init(SdkHost.app(), mStandIn.baseUrl());
        OfferCompletionChecker.Callback delivery = (OfferCompletionChecker.Callback) SdkHost.field(
                SdkHost.field(RealGem.get().getOfferWall(), "mOfferChecker"), "mCallback");
        delivery.onRewardAck(50);
        assertTrue(mHeard.contains("reward 50") && mHeard.contains("deprecated reward 50"));

        // After one unregister, a second one logs its failure as the first log line. A later
        // reward of 7 skips the removed callback.
        SeldaRa.get().unregisterOfferWallCallback(mCallback);
        ShadowLog.clear();
        SeldaRa.get().unregisterOfferWallCallback(mCallback);
        assertTrue(ShadowLog.getLogsForTag("SeldaRa").get(0).msg.startsWith("Could not unregister callback"));
        delivery.onRewardAck(7);
        assertFalse(mHeard.contains("reward 7"));
    }
}
