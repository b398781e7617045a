/*
 * Drives ExampleActivity under Robolectric for a fixed 40 rounds, each idling the main looper,
 * taking the next activity the app asked to start and, when the intent names a class, building
 * that screen and playing it. serve first tells ApiStandIn what to answer for each path, and the
 * choice of end card comes from the example.ad property. play does on each screen what the user,
 * the video player and the page would do, and click and action feed links into a page's
 * WebViewClient. After the loop it prints the distinct SeldaRa log lines, waits for telemetry,
 * then prints each request ApiStandIn recorded, expanding telemetry batches into one line per
 * event.
 */
package com.seldara.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.seldara.android.R;
import com.seldara.android.internal.SdkHost;
import com.seldara.android.internal.SeldaRaTelemetry;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.ApiStandIn;

/**
 * Runs the example host app under Robolectric against the stand-in, doing the host's part and no
 * more: it creates the SDK's provider as Android would, re-points the SDK at the stand-in, resumes
 * the host activity, starts the screens the SDK asks for, plays the part of the device and of the
 * web pages on them, and idles the main looper. It prints what the SDK answered and what the
 * stand-in received. -Dexample.ad picks the interstitial's end card: image (the default),
 * app_store, custom_card, unknown, no_video, or empty (no ad) and missing (its image answers 404).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Read once; serve turns it into an end-type index or into the empty and missing cases,
        // and any other value falls back to the IMAGE end card.
        String kind = System.getProperty("example.ad", "image");
        // try-with-resources closes ApiStandIn only after the recorded requests are printed inside
        // the block, so none of them is lost.
        try (ApiStandIn standIn = SdkHost.start()) {
            // Answers are set before the host activity exists, so the first requests the SDK makes
            // already find them.
            serve(standIn, kind);
            ActivityController<ExampleActivity> host =
                    Robolectric.buildActivity(ExampleActivity.class).setup();
            // The loop runs a fixed 40 rounds rather than waiting for an end state: at least 40
            // seconds of looper time and 2 seconds of real time, and a round with no new activity
            // simply goes on to the next.
            for (int round = 0; round < 40; round++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                // The real sleep gives work done off the main thread time to finish before the
                // next started activity is checked.
                Thread.sleep(50);
                Intent intent = shadowOf(SdkHost.app()).getNextStartedActivity();
                if (intent == null) {
                    continue;
                } else if (intent.getComponent() == null) {
                    System.out.println("opened outside the app: " + intent.getData());
                    continue;
                }
                System.out.println("screen started: " + intent.getComponent().getShortClassName());
                // The class comes from the intent's component, and the same intent is passed on,
                // so the screen reads its extras as it would on a device.
                @SuppressWarnings("unchecked")
                ActivityController<Activity> screen = Robolectric.buildActivity(
                        (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
                play(screen.setup().get());
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                // Only a screen that finished itself during play is taken down; one still open
                // stays alive to the end of the run.
                if (screen.get().isFinishing()) {
                    screen.pause().stop().destroy();
                }
            }
            host.pause().stop().destroy();
            // A LinkedHashSet drops repeated messages while keeping them in the order they were
            // first logged.
            Set<String> logs = new LinkedHashSet<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SeldaRa")) {
                logs.add(item.msg);
            }
            for (String log : logs) {
                System.out.println("SDK log: " + log);
            }
            // Eleven seconds of real time, one more than the interval, lets a telemetry batch
            // reach ApiStandIn before its requests are read.
            Thread.sleep(11_000); // telemetry leaves every 10 s
            SeldaRaTelemetry.resetForTesting();
            System.out.println("stand-in received (the parameters shown once):");
            boolean first = true;
            for (String request : standIn.requests()) {
                // A telemetry request is recorded as the method and path followed by its JSON
                // body; substring(18) skips the 18 characters of "POST /api/v2/logs " to reach the
                // array.
                if (request.startsWith("POST /api/v2/logs ")) {
                    JSONArray events = new JSONArray(request.substring(18));
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject event = events.getJSONObject(i);
                        // optString and opt keep an event printable when it has no endpoint,
                        // status or error kind; a missing http_status prints as null.
                        System.out.println("  telemetry: " + event.getString("message") + " "
                                + event.optString("endpoint") + " " + event.opt("http_status")
                                + " " + event.optString("error_kind"));
                    }
                } else {
                    // The first request carrying ad_tracking_enabled is printed whole, and in each
                    // later one everything from that parameter to the end becomes "...", so the
                    // shared parameters appear only once. For example "GET
                    // /v1/cache?standard=true&ad_tracking_enabled=1&x=2" would print as "GET
                    // /v1/cache?standard=true&...". Requests without the parameter print whole,
                    // and first stays true until one carries it.
                    System.out.println("  " + (first ? request
                            : request.replaceFirst("([?&])ad_tracking_enabled=.*", "$1...")));
                    first &= !request.contains("ad_tracking_enabled");
                }
            }
        }
    }

    /** What a person, the video player and the pages do on each screen. */
    private static void play(Activity screen) {
        // Screens are told apart by simple class name, and any screen other than the two named
        // here is handled as one that holds a WebView.
        String name = screen.getClass().getSimpleName();
        if (name.equals("VideoAdActivity")) {
            // Six seconds of looper time pass before the check; SdkHost.nativeAd sets exit_button
            // to 5, so the line is expected to print true.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            System.out.println("exit button shown: "
                    + (screen.findViewById(R.id.exit_button).getVisibility() == View.VISIBLE));
            VideoView video = screen.findViewById(R.id.video);
            // Calling the completion listener directly does what the video ending would do, and
            // the native ad then moves on to its end card.
            shadowOf(video).getOnCompletionListener().onCompletion(null);
        } else if (name.equals("EndCardActivity")) {
            View exit = screen.findViewById(R.id.exit_button);
            View download = screen.findViewById(R.id.download_button);
            // Which buttons exist depends on the end card type, and findViewById returns null for
            // a missing one; download is clicked when present, otherwise exit, and a card with
            // neither is left open.
            if (download != null) {
                download.performClick();
            } else if (exit != null) {
                exit.performClick();
            }
        } else {
            // WebViewAdActivity gives its WebView an id; for any other screen the WebView is taken
            // as the first child of the content view's first child, so a change to that layout
            // would make the cast throw.
            WebView page = name.equals("WebViewAdActivity") ? screen.findViewById(R.id.webView)
                    : (WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content))
                            .getChildAt(0)).getChildAt(0);
            System.out.println("page loaded: " + shadowOf(page).getLastLoadedUrl());
            // Full progress followed by onPageFinished is what a WebView reports after loading,
            // and page-finished is when the SDK loads its init call, which the second printed URL
            // shows.
            shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            System.out.println("page now: " + shadowOf(page).getLastLoadedUrl());
            if (name.equals("WebViewAdActivity")) {
                click(page, "seldara://play-success");
                click(page, "seldara://close");
            } else {
                // Any other page is driven through a browser action, 21 seconds of looper time, a
                // reward action, a link whose payload is not valid Base64, and a close.
                click(page, "seldara://" + action("{\"action\":\"browser\",\"url\":\"https://example.org/offer\"}"));
                ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
                click(page, "seldara://" + action("{\"action\":\"reward\",\"user\":\"player-7\","
                        + "\"campaign\":9,\"amount\":50,\"signature\":\"bm90IGEgc2lnbmF0dXJl\"}"));
                click(page, "seldara://%%%");
                click(page, "seldara://close");
            }
        }
    }

    /**
     * Hands the URL straight to the WebViewClient as if the page had navigated to it, then idles a
     * second so that whatever the SDK posts in reply runs before the next link.
     */
    private static void click(WebView page, String url) {
        System.out.println("page link: " + url);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static String action(String json) {
        return ByteString.encodeUtf8(json).base64Url();
    }

    private static void serve(ApiStandIn standIn, String kind) {
        // Each answer is keyed by a path or a part of one, so every request the SDK is expected to
        // make here has an answer.
        standIn.answerJson("session", SdkHost.SESSION);
        standIn.answer("/v1/wallopen", 200, "text/plain", new byte[0]);
        standIn.answer("/v1/wall", 200, "text/html",
                "<html><body><a href='seldara://close'>Close</a></body></html>".getBytes(StandardCharsets.UTF_8));
        // The offer-completion check answers with a completed reward for player-7, the same id
        // ExampleActivity puts in its metadata.
        standIn.answerJson("checkforoffercompletion", "{\"status\":\"success\",\"data\":{\"action\":\"reward\","
                + "\"completed\":true,\"user\":\"player-7\",\"campaign\":9,\"amount\":50,\"signature\":\"AAAA\"}}");
        // Maps the kind to an EndCardType ordinal: image gives 2 and unknown gives 4; empty,
        // missing and any unlisted value give -1, which the next line turns into 2, IMAGE.
        int endType = Arrays.asList("no_video", "app_store", "image", "custom_card", "unknown").indexOf(kind);
        standIn.answerJson("cache?standard=true", kind.equals("empty") ? "{\"status\":\"success\",\"data\":[]}"
                : SdkHost.nativeAd(standIn, endType < 0 ? 2 : endType, false));
        // missing keeps the IMAGE end card but answers its image file with 404.
        if (kind.equals("missing")) {
            standIn.answer("/files/image.png", 404, "text/plain", new byte[0]);
        }
        // The rewarded ad is a WebView ad whatever kind was chosen.
        standIn.answerJson("cache?standard=false", SdkHost.webViewAd(standIn, true));
    }
}
