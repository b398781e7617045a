package com.seldara.android.internal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        resetSingletons();
        ApiStandIn standIn = new ApiStandIn().start();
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

    public static void resetSingletons() throws Exception {
        SeldaRaTelemetry.resetForTesting();
        RealGem fresh = new RealGem();
        for (Field field : RealGem.class.getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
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
