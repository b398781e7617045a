package com.seldara.android.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers {@link SeldaRaTelemetrySink} events to the Datadog browser-intake logs endpoint,
 * authenticated with a client token, hardcoded below as the {@code DD_TOKEN} constant.
 *
 * <h3>Delivery model</h3>
 *
 * <p>Each event is serialized to a Datadog log record (see {@link #encode}) and appended to a
 * bounded buffer on a single serial executor, then flushed on the interval or as soon as a batch
 * fills.
 *
 * <h3>Best-effort by contract</h3>
 *
 * <p>Failures never propagate to the caller; lost events are tallied in a local counter per
 * reason, which {@link #drainDiscarded()} hands out and resets.
 *
 * <p>Every buffered event is also mirrored to a small newline-delimited file in the app's cache
 * directory, so events still queued when the process dies are replayed on the next start. Memory
 * is bounded by {@link #BUFFER_LIMIT}; disk by {@link #STORE_LIMIT_BYTES} (oversized stores are
 * not replayed, only counted as discarded).
 */
public final class SeldaRaHttpSink implements SeldaRaTelemetrySink {

    /** The Datadog client token for the logging account. */
    private static final String DD_TOKEN = "YOUR_DATADOG_CLIENT_TOKEN";

    /**
     * MediaType.parse returns null for an unparsable type; flush checks for that and then sends
     * nothing.
     */
    private static final MediaType JSON = MediaType.parse("application/json");
    private static final Charset UTF_8 = StandardCharsets.UTF_8;

    /** Events per request. */
    private static final int BATCH_SIZE = 20;

    /** Flush cadence. */
    private static final long FLUSH_INTERVAL_SECONDS = 10L;

    /** Maximum buffered events. Oldest dropped first. */
    private static final int BUFFER_LIMIT = 200;

    // Reasons under which lost events are counted.
    private static final String REASON_ENCODE_FAILED = "encode_failed";
    private static final String REASON_BUFFER_OVERFLOW = "buffer_overflow";
    private static final String REASON_REJECTED_PREFIX = "rejected_"; // + HTTP status
    private static final String REASON_AFTER_SHUTDOWN = "after_shutdown";
    private static final String REASON_UNREADABLE_ON_REPLAY = "unreadable_on_replay";

    /** Replay-store ceiling; larger stores are not read. */
    private static final long STORE_LIMIT_BYTES = 1024L * 1024L;

    private static final String STORE_DIR = "com.seldara.telemetry";
    private static final String STORE_FILE = "pending.ndjson";

    private final OkHttpClient client;
    private final String clientToken;
    private final Context appContext;
    private final ScheduledExecutorService executor;
    /**
     * buffer, storeFile and storeResolved are touched only by tasks on the single executor thread,
     * so they need no locking. discarded is concurrent because send also counts losses on caller
     * threads.
     */
    private final Deque<String> buffer = new ArrayDeque<>();
    private final ConcurrentMap<String, AtomicInteger> discarded = new ConcurrentHashMap<>();
    @Nullable private final ScheduledFuture<?> flushSchedule;
    /** Resolved once on the executor thread; never touched off it. */
    @Nullable private File storeFile;
    private boolean storeResolved;

    /**
     * @return a sink for the hardcoded logging account, or {@code null} if {@code DD_TOKEN}
     *     is blank.
     */
    @Nullable
    public static SeldaRaHttpSink create(@NonNull Context appContext) {
        String token = DD_TOKEN;
        if (token.isEmpty()) {
            return null;
        }
        return new SeldaRaHttpSink(appContext, token, defaultClient());
    }

    private static OkHttpClient defaultClient() {
        // A timed-out call counts as a transport failure; the batch stays buffered for the next flush.
        return new OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build();
    }

    /**
     * Tasks run one at a time in submission order, so restore runs before the first scheduled
     * flush and before any event queued by send. The thread is a daemon, so pending work never
     * keeps the process alive.
     */
    @VisibleForTesting
    SeldaRaHttpSink(
            @NonNull Context appContext,
            @NonNull String clientToken,
            @NonNull OkHttpClient client) {
        this.appContext = appContext.getApplicationContext();
        this.clientToken = clientToken;
        this.client = client;
        this.executor =
                Executors.newSingleThreadScheduledExecutor(
                        r -> {
                            Thread t = new Thread(r, "SeldaRa-Telemetry");
                            t.setDaemon(true);
                            return t;
                        });
        // Restore the surviving file (previous run) before the first flush can run.
        submit(this::restore);
        // If scheduling is rejected, flushSchedule stays null and shutdown skips cancelling it.
        ScheduledFuture<?> scheduled = null;
        try {
            scheduled =
                    executor.scheduleWithFixedDelay(
                            this::flushQuietly,
                            FLUSH_INTERVAL_SECONDS,
                            FLUSH_INTERVAL_SECONDS,
                            TimeUnit.SECONDS);
        } catch (RejectedExecutionException ignored) {
            // no periodic flush; batches still flush when they fill
        }
        flushSchedule = scheduled;
    }

    @Override
    public void send(
            @NonNull String name,
            @NonNull Level level,
            @NonNull Map<String, Object> attrs) {
        // The timestamp is taken when the event is sent, not when its batch is flushed, so a
        // retried batch keeps its original times.
        long date = System.currentTimeMillis();
        String encoded = encode(name, level, attrs, date);
        if (encoded == null) {
            discard(REASON_ENCODE_FAILED, 1);
            return;
        }
        boolean accepted =
                submit(
                        () -> {
                            // Oldest events are dropped first. Example: with 200 buffered, a new
                            // event makes 201, one is removed and buffer_overflow grows by 1.
                            buffer.addLast(encoded);
                            int overflow = 0;
                            while (buffer.size() > BUFFER_LIMIT) {
                                buffer.removeFirst();
                                overflow++;
                            }
                            if (overflow > 0) {
                                discard(REASON_BUFFER_OVERFLOW, overflow);
                            }
                            // The whole queue is rewritten to disk on every accepted event, before
                            // a possible flush empties it.
                            persist();
                            // This flush sends at most BATCH_SIZE events; the rest wait for the
                            // next flush.
                            if (buffer.size() >= BATCH_SIZE) {
                                flushQuietly();
                            }
                        });
        if (!accepted) {
            discard(REASON_AFTER_SHUTDOWN, 1);
        }
    }

    @Override
    public void shutdown() {
        // cancel(false) lets a flush that is already running finish, and its outcome is still
        // persisted.
        if (flushSchedule != null) {
            flushSchedule.cancel(false);
        }
        // Rewrite (or remove, if idle) the store; queued before shutdown so the executor
        // still runs it.
        submit(this::persist);
        // Tasks already queued, including the persist above, still run, but nothing waits for
        // them. Later send calls are rejected and counted as after_shutdown.
        executor.shutdown();
    }

    /** @return {@code false} if the executor no longer accepted the task. */
    private boolean submit(Runnable task) {
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    /**
     * Two threads may create a counter for the same reason at once; putIfAbsent keeps the first,
     * and both add to it.
     */
    private void discard(String reason, int count) {
        AtomicInteger counter = discarded.get(reason);
        if (counter == null) {
            AtomicInteger fresh = new AtomicInteger();
            AtomicInteger raced = discarded.putIfAbsent(reason, fresh);
            counter = raced != null ? raced : fresh;
        }
        counter.addAndGet(count);
    }

    @NonNull
    @Override
    public Map<String, Integer> drainDiscarded() {
        if (discarded.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Integer> drained = new HashMap<>();
        // The keys are copied first, so a reason added during the drain is either included or left
        // for the next drain. Counters stay in the map and are read and reset in one step, so a
        // count added meanwhile is left for the next drain too.
        for (String reason : new ArrayList<>(discarded.keySet())) {
            int count = discarded.get(reason).getAndSet(0);
            if (count > 0) {
                drained.put(reason, count);
            }
        }
        return Collections.unmodifiableMap(drained);
    }

    /**
     * Serializes one event to the Datadog log shape. Reserved keys are written first and win over
     * colliding attributes. Values keep their JSON types; {@code null} becomes JSON null.
     */
    @VisibleForTesting
    @Nullable
    static String encode(
            @NonNull String name,
            @NonNull Level level,
            @NonNull Map<String, Object> attrs,
            long dateMillis) {
        try {
            // Reserved fields are put before the attributes so that the has check below skips any
            // collision. Example: an attribute named status is ignored, and the level decides it:
            // ERROR gives error, any other level gives info.
            JSONObject o = new JSONObject();
            o.put("message", name);
            o.put("status", level == Level.ERROR ? "error" : "info");
            o.put("service", SeldaRaTelemetry.SERVICE_NAME);
            o.put("ddsource", SeldaRaTelemetry.PLATFORM);
            o.put("ddtags", "env:" + SeldaRaTelemetry.ENVIRONMENT + ",version:6.0.0");
            o.put("date", dateMillis);
            for (Map.Entry<String, Object> entry : attrs.entrySet()) {
                String key = entry.getKey();
                if (o.has(key)) {
                    continue; // reserved field wins
                }
                Object value = entry.getValue();
                o.put(key, value == null ? JSONObject.NULL : value);
            }
            // String values are escaped by org.json, so the result is a single line, which the
            // newline-delimited store relies on.
            return o.toString();
        } catch (JSONException | RuntimeException e) {
            // a non-serializable attribute set never takes down the sink
            return null;
        }
    }

    /** Joins pre-encoded event objects into one JSON array document. */
    @VisibleForTesting
    static String jsonArray(List<String> events) {
        // Events are already encoded objects and are joined verbatim. Example: {"a":1} and {"b":2}
        // become [{"a":1},{"b":2}]; an empty list gives [].
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < events.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(events.get(i));
        }
        return sb.append(']').toString();
    }

    private void flushQuietly() {
        try {
            flush();
        } catch (RuntimeException e) {
            // must never propagate to the ScheduledExecutor (it would cancel the schedule)
        }
    }

    @WorkerThread
    private void flush() {
        if (buffer.isEmpty() || JSON == null) {
            return;
        }
        // The batch is copied from the front of the buffer without removing anything; removal
        // waits for the response.
        List<String> batch = new ArrayList<>(Math.min(BATCH_SIZE, buffer.size()));
        for (String event : buffer) {
            batch.add(event);
            if (batch.size() >= BATCH_SIZE) {
                break;
            }
        }
        Request request =
                new Request.Builder()
                        .url(Constants.DATADOG_INTAKE_URL)
                        .post(RequestBody.create(jsonArray(batch), JSON))
                        .header("DD-API-KEY", clientToken)
                        .header("DD-EVP-ORIGIN", SeldaRaTelemetry.PLATFORM)
                        .header("DD-EVP-ORIGIN-VERSION", "6.0.0")
                        .header("DD-REQUEST-ID", UUID.randomUUID().toString())
                        .build();
        int status = 0;
        boolean transportError = false;
        // The call runs synchronously on the executor thread, so no other task touches the buffer
        // until it returns. With a fixed delay, the next interval counts from the end of this
        // flush.
        try (Response response = client.newCall(request).execute()) {
            status = response.code();
        } catch (IOException | RuntimeException e) {
            // a transport failure leaves the batch buffered for retry
            transportError = true;
        }
        // Delivery contract: the buffer clears only on proof the backend has the batch
        // (2xx). Everything else stays buffered (bounded by BUFFER_LIMIT) and goes again next
        // interval. One exception, so a rejection cannot wedge the queue: client errors other
        // than 408/429 are permanent, so that batch is dropped and counted.
        boolean accepted = !transportError && status >= 200 && status < 300;
        // status stays 0 on a transport failure, so that is never a permanent rejection. Example:
        // 400 drops the batch and counts it as rejected_400; 408, 429 and 5xx keep it buffered.
        boolean permanentReject =
                status >= 400 && status < 500 && status != 408 && status != 429;
        if (accepted || permanentReject) {
            int removed = 0;
            // The batch is still at the front because no other task ran since it was copied; the
            // isEmpty check stops early if the buffer is shorter.
            for (int i = 0; i < batch.size() && !buffer.isEmpty(); i++) {
                buffer.removeFirst();
                removed++;
            }
            if (permanentReject && removed > 0) {
                discard(REASON_REJECTED_PREFIX + status, removed);
            }
            // Deletes the file once the queue is empty.
            persist();
        }
    }

    /** Resolves the store file once. Executor thread only. */
    @Nullable
    @WorkerThread
    private File store() {
        // Resolution happens once per sink. If the directory cannot be created, persistence and
        // replay stay off for the rest of this sink's life.
        if (!storeResolved) {
            storeResolved = true;
            try {
                File dir = new File(appContext.getCacheDir(), STORE_DIR);
                if (dir.exists() || dir.mkdirs()) {
                    storeFile = new File(dir, STORE_FILE);
                }
            } catch (RuntimeException e) {
                storeFile = null;
            }
        }
        return storeFile;
    }

    /** Mirrors the live queue to disk. Failures are silent. Executor thread only. */
    @WorkerThread
    private void persist() {
        File file = store();
        if (file == null) {
            return;
        }
        try {
            if (buffer.isEmpty()) {
                if (!file.delete() && file.exists()) {
                    // could not remove: truncate to empty rather than replay delivered events
                    writeLines(file);
                }
                return;
            }
            // The file is rewritten whole rather than appended, so it always matches the current
            // buffer.
            writeLines(file);
        } catch (IOException | RuntimeException ignored) {
            // disk trouble degrades durability, never capture
        }
    }

    @WorkerThread
    private void writeLines(File file) throws IOException {
        try (Writer writer =
                new OutputStreamWriter(new FileOutputStream(file, /* append= */ false), UTF_8)) {
            for (String event : buffer) {
                // One encoded event per line; restore splits on newline to rebuild the queue.
                writer.write(event);
                writer.write('\n');
            }
        }
    }

    /** Replays the surviving file into the buffer, then applies the normal buffer bound.
     *  Executor thread only. */
    @WorkerThread
    private void restore() {
        File file = store();
        if (file == null || !file.exists()) {
            return;
        }
        try {
            if (file.length() > STORE_LIMIT_BYTES) {
                // Too large to read whole; count its events as discarded instead.
                discardUnreadableStore(file);
                return;
            }
            byte[] raw = readAll(file);
            if (raw.length == 0) {
                return;
            }
            // A limit of -1 keeps trailing empty pieces, which the isEmpty check drops. Example:
            // a\nb\n yields a, b and an empty piece, so two events. Restored events sit ahead of
            // anything sent afterwards.
            for (String line : new String(raw, UTF_8).split("\n", -1)) {
                if (!line.isEmpty()) {
                    buffer.addLast(line);
                }
            }
            // This is the same oldest-first trim that send applies.
            int overflow = 0;
            while (buffer.size() > BUFFER_LIMIT) {
                buffer.removeFirst();
                overflow++;
            }
            if (overflow > 0) {
                discard(REASON_BUFFER_OVERFLOW, overflow);
            }
        } catch (IOException | RuntimeException e) {
            // Read failure: nothing replays, but the stored events are counted as discarded.
            discardUnreadableStore(file);
        }
    }

    /** Counts the store's events as discarded. Executor thread only. */
    @WorkerThread
    private void discardUnreadableStore(File file) {
        // countLines returns -1 when it cannot read the file, which counts as zero.
        discard(REASON_UNREADABLE_ON_REPLAY, Math.max(0, countLines(file)));
    }

    /** -1 when the store cannot be read. */
    @WorkerThread
    private static int countLines(File file) {
        // Only newline bytes are counted, so a final line without a trailing newline is not
        // counted.
        int newlines = 0;
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; i++) {
                    if (buf[i] == '\n') {
                        newlines++;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        return newlines;
    }

    @WorkerThread
    private static byte[] readAll(File file) throws IOException {
        long size = file.length();
        // An empty or oversized file yields an empty array; the size bound also keeps the int cast
        // below from overflowing.
        if (size <= 0 || size > STORE_LIMIT_BYTES) {
            return new byte[0];
        }
        byte[] data = new byte[(int) size];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                // read may return fewer bytes than asked for, so it loops. If the file shrank in
                // the meantime, the result is trimmed to what was read.
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            if (read == data.length) {
                return data;
            }
            byte[] trimmed = new byte[read];
            System.arraycopy(data, 0, trimmed, 0, read);
            return trimmed;
        }
    }
}
