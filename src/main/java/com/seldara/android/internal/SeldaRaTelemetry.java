package com.seldara.android.internal;

import android.content.Context;
import android.os.Build;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Convenience layer over {@link SeldaRaTelemetrySink}: holds the session stamp and the singleton
 * sink the SDK entry points go through.
 *
 * <p>Inert until {@link #configure(Context, String)} is called. Every entry is best-effort and
 * never throws into host code.
 *
 * <p>The base stamp carries the SDK version, platform, app id, OS version, device model, host
 * package and sample rate.
 *
 * <h3>Sampling</h3>
 *
 * <p>{@link #setSampleRate} rolls whether this session is sampled in (0 = opt out, 100 = no
 * sampling); a changed rate re-rolls. Events of a session sampled out are dropped, except the
 * {@link #ALWAYS_EMIT} events, which also carry the session's sampling decision.
 */
public final class SeldaRaTelemetry {

    public static final String SERVICE_NAME = "android-sdk";
    public static final String PLATFORM = "android";
    public static final String ENVIRONMENT = "prod";

    /** Sample rate before any {@link #setSampleRate} call. */
    private static final int DEFAULT_SAMPLE_RATE = 100;

    private SeldaRaTelemetry() {}

    /** Events that are never dropped by sampling. */
    private static final Set<SeldaRaTelemetryEvent> ALWAYS_EMIT =
            EnumSet.of(
                    SeldaRaTelemetryEvent.LIFECYCLE_INITIALIZED,
                    SeldaRaTelemetryEvent.ENV_STAMP,
                    SeldaRaTelemetryEvent.TELEMETRY_DISCARDED);

    private static final Object LOCK = new Object();

    /** Factory indirection so tests can inject a recording sink before configure() runs. */
    public interface SinkFactory {
        @Nullable
        SeldaRaTelemetrySink create(@NonNull Context appContext);
    }

    private static SinkFactory sinkFactory = SeldaRaHttpSink::create;
    @Nullable private static SeldaRaTelemetrySink sink;

    // The Map reference is replaced under LOCK; readers snapshot it.
    private static Map<String, Object> stamp = Collections.emptyMap();
    @Nullable private static String stampedAppId;
    /** Whether this session is sampled in; {@code null} until a rate has been applied. */
    @Nullable private static Boolean sessionSampled;

    /**
     * Configures the sink and base stamp for this process. The sink is created on the first call
     * only; every call rebuilds the base stamp, and a changed app id resets the sampling decision.
     */
    @AnyThread
    public static void configure(@NonNull Context appContext, @NonNull String appId) {
        synchronized (LOCK) {
            // Only the first non-null sink sticks, and a later call with another context keeps it.
            // A factory that returns null is asked again on the next call.
            if (sink == null) {
                sink = sinkFactory.create(appContext); // null disables telemetry
            }
            // A changed AppId is a new session: re-roll its sampling later.
            if (!appId.equals(stampedAppId)) {
                sessionSampled = null;
                stampedAppId = appId;
            }
            // The stamp is rebuilt from scratch. Values from addToStamp and any rate set earlier
            // are replaced, and the stamp shows the default 100 again.
            stamp = baseStamp(appContext, appId);
        }
    }

    /**
     * Applies a sample rate (0-100, clamped), stamps it and emits
     * {@link SeldaRaTelemetryEvent#ENV_STAMP}. The session is rolled on the first call and again
     * whenever the rate changes.
     */
    @AnyThread
    public static void setSampleRate(int rate) {
        // Example: 150 clamps to 100, and -5 clamps to 0.
        int clamped = Math.max(0, Math.min(100, rate));
        synchronized (LOCK) {
            Object current = stamp.get(SeldaRaTelemetryKey.SAMPLE_RATE.wireName());
            // The rate is compared against the stamp. After configure resets the stamp to 100,
            // setting the previous rate again counts as a change and re-rolls.
            boolean rateChanged = !Integer.valueOf(clamped).equals(current);
            if (sessionSampled == null || rateChanged) {
                // 100 is always sampled in; 0 never is, because nextInt(100) returns 0 to 99.
                // Example: rate 25 samples in on a roll of 0 to 24, a one-in-four chance.
                sessionSampled = clamped >= 100 || new Random().nextInt(100) < clamped;
            }
            Map<String, Object> merged = new HashMap<>(stamp);
            merged.put(SeldaRaTelemetryKey.SAMPLE_RATE.wireName(), clamped);
            stamp = Collections.unmodifiableMap(merged);
        }
        // This is sent after LOCK is released. ENV_STAMP is exempt from sampling, so it leaves
        // even for a sampled-out session.
        event(SeldaRaTelemetryEvent.ENV_STAMP);
    }

    /**
     * Adds attributes to the stamp carried by every later event. Last-write-wins; the map is
     * re-published immutable.
     */
    @AnyThread
    public static void addToStamp(@NonNull Map<SeldaRaTelemetryKey, Object> values) {
        synchronized (LOCK) {
            // Copy-on-write: readers holding the previous map never see it change.
            Map<String, Object> merged = new HashMap<>(stamp);
            for (Map.Entry<SeldaRaTelemetryKey, Object> e : values.entrySet()) {
                merged.put(e.getKey().wireName(), e.getValue());
            }
            stamp = Collections.unmodifiableMap(merged);
        }
    }

    private static Map<String, Object> baseStamp(Context appContext, String appId) {
        Map<String, Object> m = new HashMap<>();
        m.put(SeldaRaTelemetryKey.SDK_VERSION.wireName(), "6.0.0");
        m.put(SeldaRaTelemetryKey.PLATFORM.wireName(), PLATFORM);
        m.put(SeldaRaTelemetryKey.APP_ID.wireName(), appId);
        m.put(SeldaRaTelemetryKey.OS_VERSION.wireName(), Build.VERSION.RELEASE);
        m.put(SeldaRaTelemetryKey.DEVICE_MODEL.wireName(), Build.MODEL);
        m.put(SeldaRaTelemetryKey.HOST_PACKAGE.wireName(), appContext.getPackageName());
        m.put(SeldaRaTelemetryKey.SAMPLE_RATE.wireName(), DEFAULT_SAMPLE_RATE);
        return Collections.unmodifiableMap(m);
    }

    /** Info tier. Emits nothing if the sink is absent. */
    @AnyThread
    public static void event(@NonNull SeldaRaTelemetryEvent name) {
        // Pending discard counts go out ahead of the event itself.
        reportDiscards();
        emit(name, SeldaRaTelemetrySink.Level.INFO, emptyAttributes());
    }

    /** Info tier. Emits nothing if the sink is absent. */
    @AnyThread
    public static void event(
            @NonNull SeldaRaTelemetryEvent name, @NonNull Map<SeldaRaTelemetryKey, Object> attrs) {
        reportDiscards();
        emit(name, SeldaRaTelemetrySink.Level.INFO, attrs);
    }

    /** Error tier. Emits nothing if the sink is absent. */
    @AnyThread
    public static void failure(
            @NonNull SeldaRaTelemetryEvent name, @NonNull Map<SeldaRaTelemetryKey, Object> attrs) {
        reportDiscards();
        emit(name, SeldaRaTelemetrySink.Level.ERROR, attrs);
    }

    /**
     * Reports the sink's discard counts as {@link SeldaRaTelemetryEvent#TELEMETRY_DISCARDED} events
     * before the next event leaves. Guarded so only one report runs at a time.
     */
    private static final AtomicBoolean reportingDiscards = new AtomicBoolean();

    private static void reportDiscards() {
        // A thread that finds a report already running skips it; its counts stay in the sink for
        // the next report.
        if (!reportingDiscards.compareAndSet(false, true)) {
            return;
        }
        try {
            SeldaRaTelemetrySink current;
            synchronized (LOCK) {
                current = sink;
            }
            if (current == null) {
                return;
            }
            // drainDiscarded resets the sink's counts, so each loss is reported once, even if that
            // report is itself lost.
            for (Map.Entry<String, Integer> e : current.drainDiscarded().entrySet()) {
                Map<SeldaRaTelemetryKey, Object> attributes = new HashMap<>();
                attributes.put(SeldaRaTelemetryKey.REASON, e.getKey());
                Integer count = e.getValue();
                // COUNT is left out when the count is null or zero; REASON is always set.
                if (count != null && count > 0) {
                    attributes.put(SeldaRaTelemetryKey.COUNT, count);
                }
                emit(SeldaRaTelemetryEvent.TELEMETRY_DISCARDED, SeldaRaTelemetrySink.Level.ERROR,
                        attributes);
            }
        } catch (RuntimeException ignored) {
            // a broken drain forfeits the report, not the integrator's event
        } finally {
            reportingDiscards.set(false);
        }
    }

    private static Map<SeldaRaTelemetryKey, Object> emptyAttributes() {
        return Collections.emptyMap();
    }

    private static void emit(
            SeldaRaTelemetryEvent name,
            SeldaRaTelemetrySink.Level level,
            Map<SeldaRaTelemetryKey, Object> attrs) {
        try {
            // Sampling decision and stamp snapshot are taken under one LOCK.
            boolean exempt = ALWAYS_EMIT.contains(name);
            SeldaRaTelemetrySink current;
            Map<String, Object> merged;
            synchronized (LOCK) {
                if (sink == null) {
                    return;
                }
                // A null decision, before any setSampleRate, lets every event through; only an
                // explicit FALSE drops non-exempt events.
                if (!exempt && Boolean.FALSE.equals(sessionSampled)) {
                    return;
                }
                current = sink;
                merged = new HashMap<>(stamp);
                // Exempt events carry session_sampled only once a rate has been rolled.
                if (exempt && sessionSampled != null) {
                    merged.put(SeldaRaTelemetryKey.SESSION_SAMPLED.wireName(), sessionSampled);
                }
            }

            // Call attributes are merged last, so they override stamp entries with the same wire
            // name.
            for (Map.Entry<SeldaRaTelemetryKey, Object> e : attrs.entrySet()) {
                merged.put(e.getKey().wireName(), e.getValue());
            }
            // send runs outside LOCK, so encoding and queueing never block configure or other
            // callers.
            current.send(name.wireName(), level, merged);
        } catch (RuntimeException ignored) {
            // best-effort contract: broken telemetry never escapes into the integrator
        }
    }

    /**
     * Short correlation reference for a reward: the first 4 bytes of the SHA-256 of the
     * signature, as hex. Empty for a {@code null} or empty signature.
     */
    @NonNull
    @AnyThread
    public static String rewardRef(@Nullable String signature) {
        if (signature == null || signature.isEmpty()) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(signature.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(8);
            // Java formats a byte as its unsigned value, so each byte gives exactly two hex
            // digits. Example: byte -1 prints ff, and four bytes give an 8-character reference.
            for (int i = 0; i < 4; i++) { // 8 hex chars
                hex.append(String.format(Locale.US, "%02x", digest[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return ""; // fail silent (best-effort)
        }
    }

    /** Test injection: lets a test substitute the sink factory BEFORE configure() runs. */
    @VisibleForTesting
    public static void setSinkFactoryForTesting(@NonNull SinkFactory factory) {
        synchronized (LOCK) {
            sinkFactory = factory;
        }
    }

    /**
     * Test-only reset: clears the sink, the stamp and the sampling state, restores the default
     * sink factory, and shuts the previous sink down.
     */
    @VisibleForTesting
    public static void resetForTesting() {
        SeldaRaTelemetrySink previous;
        synchronized (LOCK) {
            previous = sink;
            sink = null;
            stamp = Collections.emptyMap();
            stampedAppId = null;
            sessionSampled = null;
            sinkFactory = SeldaRaHttpSink::create;
        }
        // Shutdown runs outside LOCK, so a slow teardown does not block other telemetry calls.
        shutdownQuietly(previous);
    }

    /** Shuts the displaced sink down best-effort, outside {@link #LOCK}. */
    private static void shutdownQuietly(@Nullable SeldaRaTelemetrySink target) {
        if (target == null) {
            return;
        }
        try {
            target.shutdown();
        } catch (RuntimeException ignored) {
            // best-effort contract extends to the sink's own teardown
        }
    }
}
