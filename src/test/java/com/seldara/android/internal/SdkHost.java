package com.seldara.android.internal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ApiStandIn;

/**
 * Does the host's part under Robolectric for the tests and the example: starts the stand-in,
 * points telemetry delivery at it, creates the SDK's provider as Android would and re-points the
 * SDK at the stand-in. Robolectric keeps the SDK's singletons across tests in one sandbox, while
 * each test gets a new Application, so they are first set back to their state at process start.
 */
public final class SdkHost {

    private SdkHost() {}

    public static ApiStandIn start() throws Exception {
        return start(new ApiStandIn().start());
    }

    public static ApiStandIn start(ApiStandIn standIn) throws Exception {
        resetSingletons();
        standIn.answer("/api/v2/logs", 202, "application/json", new byte[0]);
        SeldaRaTelemetry.setSinkFactoryForTesting(context -> new SeldaRaHttpSink(context, "token",
                deliveringTo(standIn.url("/api/v2/logs"))));
        Robolectric.setupContentProvider(SeldaRaInitProvider.class);
        RealGem.get().init(app(), standIn.baseUrl());
        return standIn;
    }

    /** A client that sends every request to the URL given instead. */
    public static OkHttpClient deliveringTo(String url) {
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(url).build()))
                .build();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds, while worker threads post back. */
    public static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 10 s");
    }

    /** Session settings: landscape, a blue offer wall background and polling on. */
    public static final String SESSION = "{\"status\":\"success\",\"data\":{\"orientation\":"
            + "\"landscape\",\"offerwall_color\":\"3366FF\",\"should_poll\":1}}";

    /** A native ad (end_type as EndCardType's ordinal) as a cache answer; its files are served. */
    public static String nativeAd(ApiStandIn standIn, int endType, boolean rewarded) {
        standIn.answer("/files/video.mp4", 200, "video/mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        standIn.answer("/files/image.png", 200, "image/png", png(Color.BLUE));
        standIn.answer("/files/icon.png", 200, "image/png", png(Color.GREEN));
        standIn.answer("/impression/7", 200, "text/plain", new byte[0]);
        standIn.answer("/track/7", 200, "text/plain", new byte[0]);
        return "{\"status\":\"success\",\"data\":[{\"type\":\"native\",\"id\":7,\"rewarded\":" + rewarded
                + ",\"name\":\"Tiny Farm\",\"description\":\"Grow a farm.\",\"button_text\":\"Install\","
                + "\"video_url\":\"" + standIn.url("/files/video.mp4") + "\",\"video_cache_id\":\"v7\","
                + "\"tracking_url\":\"" + standIn.url("/track/7") + "\",\"end_type\":\"" + endType + "\","
                + "\"exit_button\":5,\"image\":\"" + standIn.url("/files/image.png") + "\","
                + "\"icon\":\"" + standIn.url("/files/icon.png") + "\",\"store_id\":\"com.example.farm\","
                + "\"review_count\":1234,\"impression_url\":\"" + standIn.url("/impression/7") + "\","
                + "\"impression_delay\":2}]}";
    }

    /** A web-view ad as a cache answer; its HTML is served. */
    public static String webViewAd(ApiStandIn standIn, boolean rewarded) {
        standIn.answer("/files/ad.html", 200, "text/html",
                "<html><body><a href='seldara://close'>Close</a></body></html>".getBytes(UTF_8));
        return "{\"status\":\"success\",\"data\":[{\"type\":\"webview\",\"id\":8,\"rewarded\":" + rewarded
                + ",\"html_url\":\"" + standIn.url("/files/ad.html") + "\","
                + "\"webview_init_params\":\"level=3\",\"play_success_wait_time\":10}]}";
    }

    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Waits for the stand-in to receive a request that starts with the prefix, and gives it. */
    public static String request(ApiStandIn standIn, String prefix) {
        String[] found = new String[1];
        await(() -> (found[0] = standIn.requests().stream()
                .filter(r -> r.startsWith(prefix)).findFirst().orElse(null)) != null);
        return found[0];
    }

    public static long count(ApiStandIn standIn, String prefix) {
        return standIn.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    /** Builds and resumes the screen the SDK asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> nextScreen() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(
                (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    /** Reads a private field; a Class reads a static one. */
    public static Object field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    public static void resetSingletons() throws Exception {
        SeldaRaTelemetry.resetForTesting();
        RealGem fresh = new RealGem();
        for (Field field : RealGem.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(RealGem.get(), field.get(fresh));
            }
        }
        for (Class<?> type : new Class<?>[] {Config.class, SeldaRaRuntime.class,
                com.seldara.android.internal.transport.Internet.class}) {
            clear(type, "INSTANCE");
        }
    }

    /** Empties a LockFreeReference, so that its value is made anew at the next get. */
    public static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Field reference = LockFreeReference.class.getDeclaredField("mAtomicReference");
        reference.setAccessible(true);
        ((AtomicReference<?>) reference.get(field.get(null))).set(null);
    }
}
